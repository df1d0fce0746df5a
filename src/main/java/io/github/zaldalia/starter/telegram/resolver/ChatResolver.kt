/*
 * Resolves handler parameters to the chat of the incoming message, either as the Chat object or as
 * its numeric id. supportsParameter decides whether to claim a parameter. For a @ChatValue
 * parameter of the wrong type it throws InvalidTypeException, or, when the function has a matching
 * @IgnoreException, logs an optional warning and declines. resolveParameter then picks the value
 * by the parameter's class. Unannotated parameters are claimed only for Chat subtypes that are not
 * User subtypes, which leaves User parameters to FromUserResolver.
 */
package io.github.zaldalia.starter.telegram.resolver

import dev.inmo.tgbotapi.extensions.behaviour_builder.BehaviourContext
import dev.inmo.tgbotapi.types.chat.Chat
import dev.inmo.tgbotapi.types.chat.User
import dev.inmo.tgbotapi.types.message.abstracts.CommonMessage
import dev.inmo.tgbotapi.types.message.content.MessageContent
import io.github.zaldalia.starter.telegram.annotation.IgnoreException
import io.github.zaldalia.starter.telegram.annotation.param.ChatValue
import io.github.zaldalia.starter.telegram.exception.InvalidTypeException
import io.github.zaldalia.starter.telegram.filter.CommandParameterFilter
import io.github.zaldalia.starter.telegram.util.clazz
import io.github.zaldalia.starter.telegram.util.hasAnnotationInherited
import io.github.zaldalia.starter.telegram.util.logger
import io.github.zaldalia.starter.telegram.util.qualifiedName
import org.springframework.stereotype.Component
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.isSubclassOf

@Component
class ChatResolver : CommandParameterFilter {
    companion object {
        /**
         * Every InvalidTypeException thrown here lists these types, which are the two kinds
         * oneOfChatTypes accepts.
         */
        private val expectedTypes = listOf(Chat::class, Long::class)
    }

    override fun supportsParameter(parameter: KParameter, function: KFunction<*>): Boolean {
        val parameterClass = parameter.clazz
        // Example: @ChatValue id: Long is accepted, while @ChatValue name: String throws unless
        // the function has @IgnoreException(InvalidTypeException::class).
        return if (parameter.hasAnnotationInherited(ChatValue::class)) {
            if (oneOfChatTypes(parameterClass)) {
                true
            } else {
                // the handler may opt out of the type error via @IgnoreException
                val ignoreConfig = function
                    .annotations
                    .filterIsInstance<IgnoreException>()
                    .firstOrNull { it.value == InvalidTypeException::class }
                if (ignoreConfig == null) throw InvalidTypeException(function, parameter, expectedTypes)
                else {
                    if (ignoreConfig.printWarning) logger.warn(
                        "Exception ${InvalidTypeException::class.qualifiedName} is ignored for function ${
                            function.qualifiedName
                        }"
                    )
                    false
                }
            }
        } else parameterClass.isSubclassOf(Chat::class)
                && !parameterClass.isSubclassOf(User::class)
    }

    override suspend fun resolveParameter(
        bot: BehaviourContext,
        incomingMessage: CommonMessage<MessageContent>,
        function: KFunction<*>,
        parameter: KParameter
    ): Any {
        val parameterClass = parameter.clazz
        return when {
            // Long gets the chat identifier unwrapped to its long value, while any Chat subtype
            // gets the whole chat object.
            parameterClass == Long::class -> incomingMessage.chat.id.chatId.long
            parameterClass.isSubclassOf(Chat::class) -> incomingMessage.chat
            else -> throw InvalidTypeException(function, parameter, expectedTypes)
        }
    }
}

private fun oneOfChatTypes(clazz: KClass<*>) =
    clazz.isSubclassOf(Chat::class) || clazz == Long::class
