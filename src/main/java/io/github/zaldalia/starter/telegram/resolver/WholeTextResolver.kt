/*
 * Supplies the full text of the incoming message, command included and unsplit, to a String
 * parameter marked with WholeTextValue. Unlike the token resolver, it never throws.
 */
package io.github.zaldalia.starter.telegram.resolver

import dev.inmo.tgbotapi.extensions.behaviour_builder.BehaviourContext
import dev.inmo.tgbotapi.types.message.abstracts.CommonMessage
import dev.inmo.tgbotapi.types.message.abstracts.ContentMessage
import dev.inmo.tgbotapi.types.message.content.TextContent
import io.github.zaldalia.starter.telegram.annotation.param.WholeTextValue
import io.github.zaldalia.starter.telegram.filter.CommandParameterFilter
import io.github.zaldalia.starter.telegram.util.hasAnnotationInherited
import org.springframework.stereotype.Component
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter

@Component
class WholeTextResolver : CommandParameterFilter {

    override fun supportsParameter(parameter: KParameter, function: KFunction<*>): Boolean =
        parameter.type.classifier == String::class && parameter.hasAnnotationInherited(WholeTextValue::class)

    override suspend fun resolveParameter(
        bot: BehaviourContext,
        incomingMessage: CommonMessage<*>,
        function: KFunction<*>,
        parameter: KParameter
    ): String? {
        // Both safe casts turn a message without content, or with non-text content such as a
        // photo, into null instead of an exception.
        return ((incomingMessage as? ContentMessage<*>)?.content as? TextContent)?.text
    }

}
