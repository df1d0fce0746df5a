/*
 * Resolves a String handler parameter carrying Param, directly or inherited, to one
 * space-separated token of the incoming text message. The index from
 * indexOfParameterWithAnnotation picks the token, shifted by one past the leading command. When
 * the token is missing, an optional parameter resolves to null. A required one raises
 * NoSuchParameterException, unless the function has an IgnoreException naming that exception, in
 * which case it also resolves to null.
 */
package io.github.zaldalia.starter.telegram.resolver

import dev.inmo.tgbotapi.extensions.behaviour_builder.BehaviourContext
import dev.inmo.tgbotapi.types.message.abstracts.CommonMessage
import dev.inmo.tgbotapi.types.message.content.TextContent
import io.github.zaldalia.starter.telegram.annotation.IgnoreException
import io.github.zaldalia.starter.telegram.annotation.param.Param
import io.github.zaldalia.starter.telegram.exception.NoSuchParameterException
import io.github.zaldalia.starter.telegram.filter.CommandParameterFilter
import io.github.zaldalia.starter.telegram.util.hasAnnotationInherited
import io.github.zaldalia.starter.telegram.util.indexOfParameterWithAnnotation
import io.github.zaldalia.starter.telegram.util.logger
import io.github.zaldalia.starter.telegram.util.qualifiedName
import org.springframework.stereotype.Component
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter

@Component
class StringParamResolver : CommandParameterFilter {

    override fun supportsParameter(parameter: KParameter, function: KFunction<*>) =
        String::class == parameter.type.classifier && parameter.hasAnnotationInherited(Param::class)

    override suspend fun resolveParameter(
        bot: BehaviourContext,
        incomingMessage: CommonMessage<*>,
        function: KFunction<*>,
        parameter: KParameter
    ): String? {
        val index = function.indexOfParameterWithAnnotation(parameter, Param::class)
        // Only text messages are accepted; other content makes this cast throw instead of
        // returning null.
        val text = (incomingMessage.content as TextContent).text
        // Splitting on a single space keeps empty tokens, so "/cmd  a" gives ["/cmd", "", "a"] and
        // index 0 resolves to an empty string.
        val parameters = text.split(" ")

        // The first token is the command itself, so parameters start at position 1
        if (index + 1 < parameters.size) {
            // For "/add 5 7" and index 1, index + 1 = 2 is below size 3, so "7" is returned.
            return parameters[index + 1]
        }

        // Optional parameters skip the exception check and resolve to null.
        if (!parameter.isOptional) {
            // any stops at the first matching IgnoreException, so at most one warning is logged,
            // and only if that annotation sets printWarning.
            val ignored = function.annotations.filterIsInstance<IgnoreException>()
                .any { ignore ->
                    (ignore.value == NoSuchParameterException::class).also { matches ->
                        if (matches && ignore.printWarning) {
                            logger.warn("Exception ${NoSuchParameterException::class.qualifiedName} is ignored for function ${function.qualifiedName}")
                        }
                    }
                }
            if (!ignored) {
                throw NoSuchParameterException(parameter.name!!, parameter.index)
            }
        }

        // Reached for optional parameters and for required ones whose exception is ignored.
        return null
    }

}
