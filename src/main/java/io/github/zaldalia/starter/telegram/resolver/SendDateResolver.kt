/*
 * Supplies the message's send time to a handler parameter marked SendDateValue, converted to the
 * parameter's declared class. supportsParameter admits only the five classes listed in
 * oneOfDateTypes. resolveParameter branches on the same five classes, so its else branch is
 * reached only if the two lists fall out of step.
 */
package io.github.zaldalia.starter.telegram.resolver

import korlibs.time.DateTime
import dev.inmo.tgbotapi.extensions.behaviour_builder.BehaviourContext
import dev.inmo.tgbotapi.types.message.abstracts.CommonMessage
import dev.inmo.tgbotapi.types.message.content.MessageContent
import io.github.zaldalia.starter.telegram.annotation.param.SendDateValue
import io.github.zaldalia.starter.telegram.filter.CommandParameterFilter
import io.github.zaldalia.starter.telegram.util.clazz
import io.github.zaldalia.starter.telegram.util.hasAnnotationInherited
import org.springframework.stereotype.Component
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter

@Component
class SendDateResolver : CommandParameterFilter {

    override fun supportsParameter(
        parameter: KParameter,
        function: KFunction<*>
    ): Boolean {
        return parameter.clazz.oneOfDateTypes() && parameter.hasAnnotationInherited(SendDateValue::class)
    }

    override suspend fun resolveParameter(
        bot: BehaviourContext,
        incomingMessage: CommonMessage<MessageContent>,
        function: KFunction<*>,
        parameter: KParameter
    ): Any? {
        return when (parameter.clazz) {
            // Instant and DateTime keep full millisecond precision.
            Instant::class -> Instant.ofEpochMilli(incomingMessage.date.unixMillisLong)
            // Local types are built in UTC, not the server's zone. The integer division drops
            // milliseconds, so 1700000000999 ms becomes epoch second 1700000000 with zero
            // nanoseconds.
            LocalDate::class -> LocalDateTime.ofEpochSecond(incomingMessage.date.unixMillisLong / 1000, 0, ZoneOffset.UTC)
                .toLocalDate()

            LocalTime::class -> LocalDateTime.ofEpochSecond(incomingMessage.date.unixMillisLong / 1000, 0, ZoneOffset.UTC)
                .toLocalTime()

            LocalDateTime::class -> LocalDateTime.ofEpochSecond(incomingMessage.date.unixMillisLong / 1000, 0, ZoneOffset.UTC)
            DateTime::class -> DateTime(incomingMessage.date.unixMillisLong)

            else -> throw IllegalStateException("Cannot happen. Unsupported type: ${parameter.clazz}")
        }
    }

}

/**
 * Must name exactly the classes that resolveParameter handles, or supported parameters will hit
 * the exception.
 */
fun KClass<*>.oneOfDateTypes() = this == Instant::class || this == LocalDateTime::class
        || this == LocalDate::class || this == LocalTime::class || this == DateTime::class
