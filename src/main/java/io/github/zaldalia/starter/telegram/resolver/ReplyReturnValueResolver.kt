/*
 * Turns a String returned by a command handler into a text reply to the triggering message.
 * supportsReturnType accepts String-returning functions unless NoReply is found.
 * processReturnValue sends the string to the same chat, quoting the incoming message, and returns
 * the sent message. A null result raises NoReturnValueException unless an IgnoreException
 * annotation names that exception, in which case null is returned.
 */
package io.github.zaldalia.starter.telegram.resolver

import dev.inmo.tgbotapi.extensions.api.send.sendTextMessage
import dev.inmo.tgbotapi.extensions.behaviour_builder.BehaviourContext
import dev.inmo.tgbotapi.types.ReplyParameters
import dev.inmo.tgbotapi.types.message.abstracts.CommonMessage
import dev.inmo.tgbotapi.types.message.content.MessageContent
import io.github.zaldalia.starter.telegram.annotation.IgnoreException
import io.github.zaldalia.starter.telegram.annotation.NoReply
import io.github.zaldalia.starter.telegram.exception.NoReturnValueException
import io.github.zaldalia.starter.telegram.filter.CommandReturnValueFilter
import io.github.zaldalia.starter.telegram.util.hasAnnotationInherited
import io.github.zaldalia.starter.telegram.util.logger
import io.github.zaldalia.starter.telegram.util.qualifiedName
import org.springframework.stereotype.Component
import kotlin.reflect.KFunction
import kotlin.reflect.KType

@Component
class ReplyReturnValueResolver : CommandReturnValueFilter {

    override fun supportsReturnType(returnType: KType, function: KFunction<*>): Boolean {
        return returnType.classifier == String::class && !function.hasAnnotationInherited(NoReply::class)
    }

    override suspend fun processReturnValue(
        bot: BehaviourContext,
        incomingMessage: CommonMessage<MessageContent>,
        function: KFunction<*>,
        returnValue: Any?
    ): Any? {
        if (returnValue != null) {
            return bot.sendTextMessage(
                incomingMessage.chat,
                returnValue as String,
                replyParameters = ReplyParameters(incomingMessage)
            )
        } else {
            // Only annotations placed directly on the function are read here, unlike the
            // hasAnnotationInherited check for NoReply. none stops at the first matching
            // annotation, so at most one warning is logged.
            val notIgnored = function.annotations
                .filterIsInstance<IgnoreException>()
                .none {
                    val matches = it.value == NoReturnValueException::class
                    // The warning is logged only for the annotation that names
                    // NoReturnValueException, and only when that annotation asks for it.
                    if (matches && it.printWarning) {
                        logger.warn("Exception ${NoReturnValueException::class.qualifiedName} is ignored for function ${function.qualifiedName}")
                    }
                    matches
                }
            if (notIgnored) {
                throw NoReturnValueException(function)
            } else {
                return null
            }
        }
    }
}
