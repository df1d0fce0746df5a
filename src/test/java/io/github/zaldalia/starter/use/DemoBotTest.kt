/*
 * Tests DemoApplication over the stub Telegram API. It covers greetings sent as replies, a
 * register, list and unregister conversation whose state carries from one test to the next, and
 * the command list the bot registers at startup. MethodOrderer.OrderAnnotation runs the numbered
 * tests in order. The unnumbered hello test gets JUnit's default order and so runs after them.
 */
package io.github.zaldalia.starter.use

import io.github.zaldalia.starter.useStandIn
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.test.annotation.DirtiesContext
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import stubs.TelegramApiStub
import java.net.URI

/**
 * The demo bot's commands, through its Spring context and the Telegram Bot API stand-in; the
 * registration tests run in the order of a conversation.
 */
@SpringBootTest(classes = [DemoApplication::class])
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class DemoBotTest {
    companion object {
        private val stub = TelegramApiStub(0)

        @JvmStatic
        @DynamicPropertySource
        fun telegram(registry: DynamicPropertyRegistry) = registry.useStandIn(stub)
    }

    @Test
    fun `hello greets the world or the name given, in a reply`() {
        assertEquals(listOf("Hello, World!"), stub.send(1, "Ann", "/hello"))
        assertEquals(listOf("Hello, Ann!"), stub.send(1, "Ann", "/hello Ann"))
        // The last two messages the stub saw were both sent as replies.
        assertTrue(stub.sent.takeLast(2).all { it.replyTo != null })
    }

    @Test
    @Order(1)
    fun `start registers each user once`() {
        assertEquals(listOf("Welcome, Ann!"), stub.send(1, "Ann", "/start"))
        // The second /start from user 1 finds Ann already registered, while user 2 is new.
        assertEquals(listOf("You are already registered!"), stub.send(1, "Ann", "/start"))
        assertEquals(listOf("Welcome, Bob!"), stub.send(2, "Bob", "/start"))
    }

    @Test
    @Order(2)
    fun `list names the registered users`() {
        val reply = stub.send(1, "Ann", "/list").single()
        // Either order is accepted, as the test does not rely on the listing order.
        assertTrue(reply == "Registered users: Ann, Bob" || reply == "Registered users: Bob, Ann", reply)
    }

    @Test
    @Order(3)
    fun `stop unregisters the user`() {
        // Relies on test 1 having registered Ann.
        assertEquals(listOf("Bye, Ann!"), stub.send(1, "Ann", "/stop"))
        assertEquals(listOf("You are not registered!"), stub.send(1, "Ann", "/stop"))
    }

    @Test
    @Order(4)
    fun `the commands are registered with their descriptions`() {
        // The stub lists the registered commands one per line as 'name - description', with names
        // lacking the slash as the runner sends them. Comparing as a set ignores their order.
        val commands = URI("http://127.0.0.1:${stub.port}/commands").toURL().readText().trim().lines().toSet()
        assertEquals(
            setOf(
                "hello - Hellos user or world.",
                "start - Adds user to the list of registered users",
                "list - Lists all registered users",
                "stop - Removes user to the list of registered users"
            ),
            commands
        )
    }
}
