/*
 * Resolves handler parameters to the sender of the incoming message, either as a User or as the
 * sender's numeric id. supportsParameter claims unannotated User subtypes and, with @UserValue,
 * also Long. Any other annotated type throws InvalidTypeException unless the function has
 * @IgnoreException for it. resolveParameter reads the sender only when the message implements
 * FromUser. When no sender is found, it returns null for parameters with a default value. Required
 * parameters get NoFromUserException, or null after an optional warning if that exception is
 * ignored.
 */
package io.github.zaldalia.starter.telegram.resolver

import dev.inmo.tgbotapi.abstracts.FromUser
import dev.inmo.tgbotapi.extensions.behaviour_builder.BehaviourContext
import dev.inmo.tgbotapi.types.chat.User
import dev.inmo.tgbotapi.types.message.abstracts.CommonMessage
import dev.inmo.tgbotapi.types.message.content.MessageContent
import io.github.zaldalia.starter.telegram.annotation.IgnoreException
import io.github.zaldalia.starter.telegram.annotation.param.UserValue
import io.github.zaldalia.starter.telegram.exception.InvalidTypeException
import io.github.zaldalia.starter.telegram.exception.NoFromUserException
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
class FromUserResolver : CommandParameterFilter {
    companion object {
        private val expectedTypes = listOf(User::class, Long::class)
    }

    override fun supportsParameter(parameter: KParameter, function: KFunction<*>): Boolean {
        val parameterClass = parameter.clazz
        // Without @UserValue a Long parameter is not claimed here; only User subtypes are.
        return if (parameter.hasAnnotationInherited(UserValue::class)) {
            if (oneOfUserTypes(parameterClass)) {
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
        } else parameterClass.isSubclassOf(User::class)
    }

    override suspend fun resolveParameter(
        bot: BehaviourContext,
        incomingMessage: CommonMessage<MessageContent>,
        function: KFunction<*>,
        parameter: KParameter
    ): Any? {
        val parameterClass = parameter.clazz

        // Messages that do not implement FromUser yield null here, which sends them to the
        // missing-sender branch below.
        val fromUser = (incomingMessage as? FromUser)?.from

        return when {
            parameterClass.isSubclassOf(User::class) && fromUser != null -> fromUser
            // After the chatId null check the compiler treats fromUser as non-null, so the unwrap
            // needs no further safe calls.
            parameterClass == Long::class && fromUser?.id?.chatId != null -> fromUser.id.chatId.long
            // isOptional is true for parameters with a default value. Example: a handler taking
            // user: User with no default, given a message without a sender, throws
            // NoFromUserException.
            !parameter.isOptional -> {
                // a missing sender is an error unless the handler ignores it
                val ignoreConfig = function
                    .annotations
                    .filterIsInstance<IgnoreException>()
                    .firstOrNull { it.value == NoFromUserException::class }
                if (ignoreConfig == null) throw NoFromUserException(incomingMessage)
                else {
                    if (ignoreConfig.printWarning) logger.warn(
                        "Exception ${NoFromUserException::class.qualifiedName} is ignored for function ${
                            function.qualifiedName
                        }"
                    )
                    null
                }
            }
            else -> null
        }
    }
}

private fun oneOfUserTypes(clazz: KClass<*>) =
    clazz.isSubclassOf(User::class) || clazz == Long::class
