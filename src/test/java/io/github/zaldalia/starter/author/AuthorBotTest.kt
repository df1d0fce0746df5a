/*
 * Starts AuthorApplication against the stub Telegram API and checks, command by command, what the
 * bot sends back and what it logs. Failing commands produce no reply, so those tests send a ping
 * after the command and expect only the ping's echo. They then look in the captured output for the
 * dispatcher's 'Command … failed' line followed by the exception class. One test calls
 * FromUserResolver directly with a decoded channel post. @DirtiesContext closes the context after
 * the class, which stops its polling.
 */
package io.github.zaldalia.starter.author

import dev.inmo.tgbotapi.bot.TelegramBot
import dev.inmo.tgbotapi.extensions.behaviour_builder.BehaviourContext
import dev.inmo.tgbotapi.extensions.utils.commonMessageOrThrow
import dev.inmo.tgbotapi.types.update.abstracts.BaseSentMessageUpdate
import dev.inmo.tgbotapi.types.update.abstracts.UpdateDeserializationStrategy
import io.github.zaldalia.starter.telegram.exception.DuplicateParameterFilterException
import io.github.zaldalia.starter.telegram.exception.InvalidTypeException
import io.github.zaldalia.starter.telegram.exception.NoFromUserException
import io.github.zaldalia.starter.telegram.exception.NoReturnValueException
import io.github.zaldalia.starter.telegram.exception.NoSuchParameterException
import io.github.zaldalia.starter.telegram.exception.ParameterResolverNotFoundException
import io.github.zaldalia.starter.telegram.resolver.FromUserResolver
import io.github.zaldalia.starter.useStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.test.annotation.DirtiesContext
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import stubs.TelegramApiStub
import kotlin.reflect.KClass
import kotlin.reflect.full.valueParameters

/**
 * The starter's resolvers and return-value rules, through a bot author's commands and the stand-in.
 */
@SpringBootTest(classes = [AuthorApplication::class])
@DirtiesContext
@ExtendWith(OutputCaptureExtension::class)
class AuthorBotTest {
    companion object {
        /**
         * Created before the context, so the property source below can read stub.port.
         */
        private val stub = TelegramApiStub(0)

        /**
         * Runs before the context starts, pointing telegram.bot.token and telegram.bot.api-url at
         * the stub.
         */
        @JvmStatic
        @DynamicPropertySource
        fun telegram(registry: DynamicPropertyRegistry) = registry.useStandIn(stub)
    }

    /**
     * Only used to build a BehaviourContext for the direct resolver call.
     */
    @Autowired
    private lateinit var bot: TelegramBot

    /**
     * Sends as user 1 named Ann, in chat 1 unless another chat is given, and returns the texts the
     * bot sent in answer.
     */
    private fun send(text: String, chat: Long = 1) = stub.send(1, "Ann", text, chat)

    /**
     * Sends [text], then a ping that the bot handles after it: the answer is all that the bot sent
     * to the chat since [text].
     */
    private fun sendThenPing(text: String): List<String> {
        // waitMillis = 0 returns without waiting, since a failing command sends nothing to wait
        // for.
        stub.send(1, "Ann", text, waitMillis = 0)
        // The ping's echo being last shows the bot is done with text. Anything else in the list
        // was sent for text.
        return send("/echo ping").also { assertEquals("/echo ping", it.last()) }
    }

    /** Whether [command] failed with [exception], logged with the command's name. */
    private fun CapturedOutput.failed(command: String, exception: KClass<out Exception>) =
        Regex("Command $command \\(\\S+\\) failed\\s+${Regex.escape(exception.java.name)}").containsMatchIn(all)

    // StringParamResolver

    @Test
    fun `@Param takes the words after the command, and a missing optional one its default`() {
        assertEquals(listOf("Ann and Bob"), send("/pair Ann Bob"))
        assertEquals(listOf("Ann and nobody"), send("/pair Ann"))
    }

    @Test
    fun `a missing required @Param is logged, nothing is sent, and the next message is handled`(output: CapturedOutput) {
        // '/pair' has no word for first, so only the ping's echo comes back.
        assertEquals(listOf("/echo ping"), sendThenPing("/pair"))
        assertTrue(output.failed("/pair", NoSuchParameterException::class))
    }

    // RemainingParametersResolver, WholeTextResolver, SendDateResolver

    @Test
    fun `@RemainingParams takes the words after the @Param ones`() {
        assertEquals(listOf("good morning all"), send("/say Ann good morning all"))
    }

    @Test
    fun `@WholeTextValue takes the whole text`() {
        // The two spaces survive, so the text is not re-joined from split words.
        assertEquals(listOf("/echo a  b"), send("/echo a  b"))
    }

    @Test
    fun `@SendDateValue takes the message's date in each date type`() {
        // date is in Unix seconds. The expected values show each local type taken at UTC and the
        // DateTime as 1700000000000 ms.
        assertEquals(
            listOf("2023-11-14T22:13:20Z 2023-11-14 22:13:20 2023-11-14T22:13:20 1700000000000"),
            stub.send(1, "Ann", "/date", date = 1700000000)
        )
    }

    // ChatResolver, FromUserResolver

    @Test
    fun `a Chat and a User parameter take the message's chat and sender, and their ids under @ChatValue and @UserValue`() {
        // Chat -5 shows that both the Chat's id and the @ChatValue Long come from the same chat.
        assertEquals(listOf("-5 -5 Ann 1"), send("/where", chat = -5))
    }

    @Test
    fun `@ChatValue on another type fails the command unless InvalidTypeException is ignored`(output: CapturedOutput) {
        assertEquals(listOf("/echo ping"), sendThenPing("/badchat"))
        assertTrue(output.failed("/badchat", InvalidTypeException::class))
        assertEquals(listOf("no chat"), send("/ignoredchat"))
    }

    @Test
    fun `a message with no sender fails a sender parameter unless NoFromUserException is ignored`() = runBlocking {
        // A channel post has no from field, so the decoded message has no sender.
        val post = Json.decodeFromString(
            UpdateDeserializationStrategy,
            """{"update_id":1,"channel_post":{"message_id":1,"date":1,"chat":{"id":-7,"type":"channel","title":"News"},"text":"/where"}}"""
        ).let { (it as BaseSentMessageUpdate).data.commonMessageOrThrow() }
        val resolver = FromUserResolver()
        val bot = BehaviourContext(bot, this)
        val where = AuthorBotController::where
        // Index 2 is where's user: User, and a required sender on a message with none throws.
        assertThrows<NoFromUserException> { resolver.resolveParameter(bot, post, where, where.valueParameters[2]) }
        val anyone = AuthorBotController::anyone
        // anyone's only parameter is a Long? on a command that ignores NoFromUserException, so the
        // resolver yields null.
        assertNull(resolver.resolveParameter(bot, post, anyone, anyone.valueParameters[0]))
    }

    // CommandLauncherFilter

    @Test
    fun `a required parameter that no filter resolves fails the command, and a nullable one is passed as null`(output: CapturedOutput) {
        assertEquals(listOf("/echo ping"), sendThenPing("/count"))
        assertTrue(output.failed("/count", ParameterResolverNotFoundException::class))
        // A nullable parameter that no filter resolves gets null, printed as 'null'.
        assertEquals(listOf("null"), send("/countmaybe"))
    }

    // BotResolver, ReplyReturnValueResolver

    @Test
    fun `a BehaviourContext parameter lets a command send its own messages, and @NoReply sends no result`() {
        // Only the function's own message arrives, not its 'not sent' result.
        assertEquals(listOf("sent by the command"), send("/notify"))
    }

    @Test
    fun `a null result is logged as NoReturnValueException`(output: CapturedOutput) {
        assertEquals(listOf("/echo ping"), sendThenPing("/nothing"))
        assertTrue(output.failed("/nothing", NoReturnValueException::class))
    }

    @Test
    fun `@IgnoreException suppresses the exception it names alone, with its warning`(output: CapturedOutput) {
        // NoReturnValueException is ignored, but the missing @Param still fails the command.
        assertEquals(listOf("/echo ping"), sendThenPing("/maybe"))
        assertTrue(output.failed("/maybe", NoSuchParameterException::class))
        // With a word given, the null result is only warned about, as the next line checks.
        assertEquals(listOf("/echo ping"), sendThenPing("/maybe word"))
        assertTrue(output.all.contains("NoReturnValueException is ignored for function ${AuthorBotController::class.java.name}.maybe"))
    }

    // CommandParameterFilter and the filters' order

    @Test
    fun `an author's filter runs in its order between the starter's, and a parameter resolved twice fails unless ignored`(output: CapturedOutput) {
        // LoudFilter and the @Param filter both resolve word, so /shout fails. shoutover ignores
        // that and gets LoudFilter's upper-cased value.
        assertEquals(listOf("/echo ping"), sendThenPing("/shout ann"))
        assertTrue(output.failed("/shout", DuplicateParameterFilterException::class))
        assertEquals(listOf("ANN"), send("/shoutover ann"))
    }
}
