package io.github.zaldalia.starter

import org.springframework.test.context.DynamicPropertyRegistry
import stubs.TelegramApiStub

/**
 * Points the bot of a test's Spring context at [stub], with a made-up token.
 */
fun DynamicPropertyRegistry.useStandIn(stub: TelegramApiStub) {
    add("telegram.bot.token") { "123:test" }
    add("telegram.bot.api-url") { "http://127.0.0.1:${stub.port}" }
}
