package io.github.zaldalia.starter.use

import io.github.zaldalia.starter.telegram.annotation.BotCommand
import io.github.zaldalia.starter.telegram.annotation.BotHandler
import io.github.zaldalia.starter.telegram.annotation.param.Param

import org.springframework.stereotype.Controller

/**
 * This controller has only one command, which says "Hello" to the given string.
 */
@Controller
@BotHandler
class SimpleBotController {
    @BotCommand(command = "/hello", description = "Hellos user or world.", example = "/hello [yourName]")
    fun sayHello(@Param name: String = "World"): String {
        return "Hello, $name!"
    }
}
