/*
 * A Spring Boot application for tests, with a handler bean whose commands each exercise one
 * parameter resolver or return-value rule of the starter, plus a parameter filter of its own. A
 * command returning a String has it sent as the reply unless it is marked otherwise. The
 * @IgnoreException pairs show which failures a command tolerates. AuthorBotTest sends texts
 * through the stub server and checks what comes back.
 */
package io.github.zaldalia.starter.author

import dev.inmo.tgbotapi.extensions.api.send.sendTextMessage
import dev.inmo.tgbotapi.extensions.behaviour_builder.BehaviourContext
import dev.inmo.tgbotapi.types.chat.Chat
import dev.inmo.tgbotapi.types.chat.User
import dev.inmo.tgbotapi.types.message.abstracts.CommonMessage
import dev.inmo.tgbotapi.types.message.content.MessageContent
import dev.inmo.tgbotapi.types.message.content.TextContent
import io.github.zaldalia.starter.telegram.annotation.BotCommand
import io.github.zaldalia.starter.telegram.annotation.BotHandler
import io.github.zaldalia.starter.telegram.annotation.IgnoreException
import io.github.zaldalia.starter.telegram.annotation.NoReply
import io.github.zaldalia.starter.telegram.annotation.param.ChatValue
import io.github.zaldalia.starter.telegram.annotation.param.Param
import io.github.zaldalia.starter.telegram.annotation.param.RemainingParams
import io.github.zaldalia.starter.telegram.annotation.param.SendDateValue
import io.github.zaldalia.starter.telegram.annotation.param.UserValue
import io.github.zaldalia.starter.telegram.annotation.param.WholeTextValue
import io.github.zaldalia.starter.telegram.exception.DuplicateParameterFilterException
import io.github.zaldalia.starter.telegram.exception.InvalidTypeException
import io.github.zaldalia.starter.telegram.exception.NoFromUserException
import io.github.zaldalia.starter.telegram.exception.NoReturnValueException
import io.github.zaldalia.starter.telegram.filter.CommandParameterFilter
import io.github.zaldalia.starter.telegram.util.hasAnnotationInherited
import korlibs.time.DateTime
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component
import org.springframework.stereotype.Controller
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter

/**
 * A bot author's application, with a command for each resolver and return-value rule of the starter.
 */
@SpringBootApplication
class AuthorApplication

/**
 * Kotlin's default retention is RUNTIME, so reflection sees this marker, which LoudFilter looks
 * for.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Loud

/**
 * The author's own parameter filter: after the starter's, it resolves @Loud parameters again, as the
 * rest of the text in capitals.
 */
@Component
@Order(50)
class LoudFilter : CommandParameterFilter {
    override fun supportsParameter(parameter: KParameter, function: KFunction<*>) =
        parameter.hasAnnotationInherited(Loud::class)

    /**
     * Returns the text after the first space, upper-cased, so '/shout ann' gives 'ANN'. With no
     * space, substringAfter returns the whole text, so '/shout' gives '/SHOUT'. Non-text content
     * fails the cast.
     */
    override suspend fun resolveParameter(
        bot: BehaviourContext,
        incomingMessage: CommonMessage<MessageContent>,
        function: KFunction<*>,
        parameter: KParameter
    ) = (incomingMessage.content as TextContent).text.substringAfter(' ').uppercase()
}

@Controller
@BotHandler
class AuthorBotController {
    /**
     * '/pair Ann' gives 'Ann and nobody' from the default. '/pair' alone has no first word and
     * fails.
     */
    @BotCommand(command = "/pair", description = "Pairs two names")
    fun pair(@Param first: String, @Param second: String = "nobody") = "$first and $second"

    /**
     * '/say Ann good morning all' gives to = 'Ann' and text = 'good morning all'.
     */
    @BotCommand(command = "/say", description = "Says the rest of the text to someone")
    fun say(@Param to: String, @RemainingParams text: String) = text

    @BotCommand(command = "/echo", description = "Echoes the whole text")
    fun echo(@WholeTextValue text: String) = text

    /**
     * Takes one send date in five types. The korlibs DateTime is printed as Unix milliseconds, so
     * date 1700000000 s prints 1700000000000.
     */
    @BotCommand(command = "/date", description = "Tells when the message was sent")
    fun date(
        @SendDateValue instant: Instant,
        @SendDateValue date: LocalDate,
        @SendDateValue time: LocalTime,
        @SendDateValue dateTime: LocalDateTime,
        @SendDateValue klock: DateTime
    ) = "$instant $date $time $dateTime ${klock.unixMillisLong}"

    @BotCommand(command = "/where", description = "Tells the chat and the sender")
    fun where(chat: Chat, @ChatValue chatId: Long, user: User, @UserValue userId: Long) =
        "${chat.id.chatId.long} $chatId ${user.firstName} $userId"

    @BotCommand(command = "/anyone", description = "Tells the sender's id, if any")
    @IgnoreException(NoFromUserException::class)
    fun anyone(@UserValue userId: Long?) = "$userId"

    /**
     * No filter resolves a plain Int, so this fails with ParameterResolverNotFoundException.
     * countMaybe's nullable Int is passed null instead.
     */
    @BotCommand(command = "/count", description = "Takes a number that no filter resolves")
    fun count(count: Int) = "$count"

    @BotCommand(command = "/countmaybe", description = "Takes a number that no filter resolves, if any")
    fun countMaybe(count: Int?) = "$count"

    @BotCommand(command = "/badchat", description = "Takes the chat as a String")
    fun badChat(@ChatValue chat: String = "no chat") = chat

    @BotCommand(command = "/ignoredchat", description = "Takes the chat as a String, ignoring the error")
    @IgnoreException(InvalidTypeException::class)
    fun ignoredChat(@ChatValue chat: String = "no chat") = chat

    @BotCommand(command = "/notify", description = "Sends a message of its own")
    @NoReply
    suspend fun notify(bot: BehaviourContext, chat: Chat): String {
        bot.sendTextMessage(chat, "sent by the command")
        return "not sent"
    }

    @BotCommand(command = "/nothing", description = "Returns nothing")
    fun nothing(): String? = null

    /**
     * Only the named exceptions are ignored. '/maybe' still fails on the missing word, and '/maybe
     * word' returns null, which is logged as a warning instead of failing.
     */
    @BotCommand(command = "/maybe", description = "Returns nothing, and ignores that")
    @IgnoreException(DuplicateParameterFilterException::class)
    @IgnoreException(NoReturnValueException::class, printWarning = true)
    fun maybe(@Param word: String): String? = null

    @BotCommand(command = "/shout", description = "Shouts a word")
    fun shout(@Param @Loud word: String) = word

    @BotCommand(command = "/shoutover", description = "Shouts a word, ignoring that two filters resolve it")
    @IgnoreException(DuplicateParameterFilterException::class)
    fun shoutOver(@Param @Loud word: String) = word
}
