/*
 * Fills a String handler parameter marked RemainingParams with the tail of a text command.
 * supportsParameter picks the parameter by its declared String type and the annotation.
 * resolveParameter takes the position reported by indexOfParameterWithAnnotation for Param and
 * joins every word after it.
 */
package io.github.zaldalia.starter.telegram.resolver

import dev.inmo.tgbotapi.extensions.behaviour_builder.BehaviourContext
import dev.inmo.tgbotapi.types.message.abstracts.CommonMessage
import dev.inmo.tgbotapi.types.message.content.MessageContent
import dev.inmo.tgbotapi.types.message.content.TextContent
import io.github.zaldalia.starter.telegram.annotation.param.Param
import io.github.zaldalia.starter.telegram.annotation.param.RemainingParams
import io.github.zaldalia.starter.telegram.filter.CommandParameterFilter
import io.github.zaldalia.starter.telegram.util.hasAnnotationInherited
import io.github.zaldalia.starter.telegram.util.indexOfParameterWithAnnotation
import org.springframework.stereotype.Component
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter

@Component
class RemainingParametersResolver : CommandParameterFilter {

    override fun supportsParameter(
        parameter: KParameter,
        function: KFunction<*>
    ): Boolean {
        return parameter.type.classifier == String::class
                && parameter.hasAnnotationInherited(RemainingParams::class)
    }

    override suspend fun resolveParameter(
        bot: BehaviourContext,
        incomingMessage: CommonMessage<MessageContent>,
        function: KFunction<*>,
        parameter: KParameter
    ): Any? {
        val index = function.indexOfParameterWithAnnotation(parameter, Param::class)

        // The cast throws ClassCastException when the message content is not text, such as a
        // photo.
        val text = (incomingMessage.content as TextContent).text
        // The extra 1 skips the command word itself; for "/cmd a b c d" with index 1, drop(2)
        // leaves "b c d". Splitting on a single space turns double spaces into empty tokens that
        // are counted and kept.
        val parameters = text.split(" ").drop(index + 1)
        return parameters.joinToString(" ")
    }
}
