/*
 * Defines the contract for filters that supply command arguments: an implementation says which
 * parameters it supports and how to resolve each one from the bot context and incoming message.
 * The default isApplicable accepts a function if any value parameter is supported. The default
 * filter writes each resolved value into the request's parameter array, which
 * CommandLauncherFilter later reads. A slot already filled by an earlier filter counts as a
 * duplicate and throws, unless the function carries a matching IgnoreException annotation.
 */
package io.github.zaldalia.starter.telegram.filter

import dev.inmo.tgbotapi.extensions.behaviour_builder.BehaviourContext
import dev.inmo.tgbotapi.types.message.abstracts.CommonMessage
import dev.inmo.tgbotapi.types.message.content.MessageContent
import io.github.zaldalia.starter.telegram.annotation.FilterBefore
import io.github.zaldalia.starter.telegram.annotation.IgnoreException
import io.github.zaldalia.starter.telegram.exception.DuplicateParameterFilterException
import io.github.zaldalia.starter.telegram.util.logger
import io.github.zaldalia.starter.telegram.util.qualifiedName
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.valueParameters

@FilterBefore(CommandLauncherFilter::class, 100)
public interface CommandParameterFilter : CommandFilter {

    /**
     * Returns at the first supported parameter, so a function with no value parameters is never
     * applicable.
     */
    override fun isApplicable(function: KFunction<*>): Boolean {
        function.valueParameters.forEach {
            if (supportsParameter(it, function)) {
                return true
            }
        }
        return false
    }

    override suspend fun filter(context: FilterContext, request: CommandRequest, response: CommandResponse) {
        val function = context.command.function

        function.valueParameters.forEach { parameter ->
            if (!supportsParameter(parameter, function)) {
                return@forEach
            }

            // Index 0 belongs to the instance parameter, value parameters start at 1
            val parameterIndex = parameter.index

            // For a parameter at index 2, slot 1 is checked; a non-null value there means another
            // filter already resolved it.
            if (request.parameters[parameterIndex - 1] != null) {
                val ignoreAnnotation = function.annotations.filterIsInstance<IgnoreException>()
                    .firstOrNull { it.value.java == DuplicateParameterFilterException::class.java }

                if (ignoreAnnotation == null) {
                    throw DuplicateParameterFilterException(function, parameter)
                }

                if (ignoreAnnotation.printWarning) {
                    logger.warn("Exception ${DuplicateParameterFilterException::class.qualifiedName} is ignored for function ${function.qualifiedName}")
                }
            }

            val parameterObject = resolveParameter(
                context.bot,
                request.incomingMessage,
                function,
                parameter
            )

            // This runs even after an ignored duplicate, so the later filter's value overwrites
            // the earlier one, and a null result clears the slot.
            request.parameters[parameterIndex - 1] = parameterObject
        }
    }

    public fun supportsParameter(parameter: KParameter, function: KFunction<*>): Boolean

    public suspend fun resolveParameter(
        bot: BehaviourContext,
        incomingMessage: CommonMessage<MessageContent>,
        function: KFunction<*>,
        parameter: KParameter
    ): Any?
}
