/*
 * Runs each command message through a chain: the command filters, sorted once here, act in turn on
 * a per-message request and response. Then every return-value filter that supports the function's
 * return type gets the result left in the response. Any exception from either stage is logged with
 * the command's name and swallowed, so polling carries on.
 */
package io.github.zaldalia.starter.telegram

import dev.inmo.tgbotapi.extensions.behaviour_builder.BehaviourContext
import dev.inmo.tgbotapi.types.message.abstracts.CommonMessage
import dev.inmo.tgbotapi.types.message.content.MessageContent
import io.github.zaldalia.starter.telegram.annotation.BotCommand
import io.github.zaldalia.starter.telegram.annotation.FilterBefore
import io.github.zaldalia.starter.telegram.filter.CommandFilter
import io.github.zaldalia.starter.telegram.filter.CommandFunction
import io.github.zaldalia.starter.telegram.filter.CommandRequest
import io.github.zaldalia.starter.telegram.filter.CommandResponse
import io.github.zaldalia.starter.telegram.filter.CommandReturnValueFilter
import io.github.zaldalia.starter.telegram.filter.FilterContext
import io.github.zaldalia.starter.telegram.util.logger
import io.github.zaldalia.starter.telegram.util.qualifiedName
import org.springframework.core.Ordered
import org.springframework.core.annotation.AnnotationUtils
import org.springframework.core.annotation.OrderUtils
import org.springframework.stereotype.Component
import org.springframework.util.ClassUtils
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.valueParameters

/**
 * Runs a command message through the filters that apply to its command, in their order, then
 * hands the command's result to the return-value filters that support its return type.
 */
@Component
class CommandDispatcher(
    filters: List<CommandFilter>,
    private val returnValueFilters: List<CommandReturnValueFilter>,
) {
    private val filters = filters.sortedBy { orderOf(ClassUtils.getUserClass(it)) }

    suspend fun dispatch(bot: BehaviourContext, command: CommandFunction, message: CommonMessage<MessageContent>) {
        val function = command.function
        try {
            val request = CommandRequest(message, function.valueParameters.size)
            val response = CommandResponse.empty()
            val context = FilterContext(command, bot)
            // The filters run one after another in sorted order. The first filter that throws
            // skips every later filter and the whole return-value stage.
            filters.filter { it.isApplicable(function) }.forEach { it.filter(context, request, response) }
            returnValueFilters.filter { it.supportsReturnType(function.returnType, function) }
                .forEach { it.processReturnValue(bot, message, function, response.result) }
        } catch (e: Exception) {
            logger.error("Command ${function.findAnnotation<BotCommand>()?.command} (${function.qualifiedName}) failed", e)
        }
    }
}

/**
 * Spring's order of a filter class; a filter marked @FilterBefore(X::class, n) takes X's order less n.
 */
private fun orderOf(clazz: Class<*>): Int = OrderUtils.getOrder(clazz)
    ?: AnnotationUtils.findAnnotation(clazz, FilterBefore::class.java)?.let { orderOf(it.filter.java) - it.offset }
    ?: Ordered.LOWEST_PRECEDENCE
