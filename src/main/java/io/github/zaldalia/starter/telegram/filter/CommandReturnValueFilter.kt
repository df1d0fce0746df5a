package io.github.zaldalia.starter.telegram.filter

import dev.inmo.tgbotapi.extensions.behaviour_builder.BehaviourContext
import dev.inmo.tgbotapi.types.message.abstracts.CommonMessage
import dev.inmo.tgbotapi.types.message.content.MessageContent
import kotlin.reflect.KFunction
import kotlin.reflect.KType

/**
 * # Command Return Value Filter
 * Acts on the result of a command once the command has run.
 */
public interface CommandReturnValueFilter {

    public fun supportsReturnType(returnType: KType, function: KFunction<*>): Boolean

    public suspend fun processReturnValue(
        bot: BehaviourContext,
        incomingMessage: CommonMessage<MessageContent>,
        function: KFunction<*>,
        returnValue: Any?
    ): Any?
}
