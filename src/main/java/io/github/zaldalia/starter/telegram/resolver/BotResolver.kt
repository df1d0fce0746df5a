/*
 * Supplies the bot's BehaviourContext to handler parameters whose class is exactly
 * RequestsExecutor or BehaviourContext: supportsParameter claims the parameter and
 * resolveParameter returns the context it was called with.
 */
package io.github.zaldalia.starter.telegram.resolver

import dev.inmo.tgbotapi.bot.RequestsExecutor
import dev.inmo.tgbotapi.extensions.behaviour_builder.BehaviourContext
import dev.inmo.tgbotapi.types.message.abstracts.CommonMessage
import dev.inmo.tgbotapi.types.message.content.MessageContent
import io.github.zaldalia.starter.telegram.filter.CommandParameterFilter
import io.github.zaldalia.starter.telegram.util.clazz
import org.springframework.stereotype.Component
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter

@Component
class BotResolver : CommandParameterFilter {
    /**
     * This uses class equality, not subclassing, so a subtype of either class is not claimed here.
     */
    override fun supportsParameter(parameter: KParameter, function: KFunction<*>) =
        oneOfBotTypes(parameter.clazz)

    override suspend fun resolveParameter(
        bot: BehaviourContext,
        incomingMessage: CommonMessage<out MessageContent>,
        function: KFunction<*>,
        parameter: KParameter
    ) = bot
}

private fun oneOfBotTypes(clazz: KClass<*>) =
    clazz == RequestsExecutor::class || clazz == BehaviourContext::class
