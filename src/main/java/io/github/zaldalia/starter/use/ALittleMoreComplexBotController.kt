/*
 * Keeps an in-memory registry of users keyed by numeric id, shared by three bot commands: start
 * adds the caller, list joins all stored first names, and stop removes an id. The concurrent map
 * lets commands arriving on different threads update it without extra locking.
 */
package io.github.zaldalia.starter.use

import dev.inmo.tgbotapi.types.chat.User

import io.github.zaldalia.starter.telegram.annotation.BotCommand
import io.github.zaldalia.starter.telegram.annotation.BotHandler
import io.github.zaldalia.starter.telegram.annotation.param.UserValue

import java.util.concurrent.ConcurrentHashMap

import org.springframework.stereotype.Controller

@Controller
@BotHandler
class ALittleMoreComplexBotController {
    private val users = ConcurrentHashMap<Long, String>()

    @BotCommand(command = "/start", description = "Adds user to the list of registered users")
    fun start(user: User): String {
       // putIfAbsent returns the earlier name for a known id, so a repeated /start keeps the first
       // stored name and replies that the user is already registered.
       return users.putIfAbsent(user.id.chatId.long, user.firstName)?.let { "You are already registered!" } ?: "Welcome, ${user.firstName}!"
    }

    @BotCommand(command = "/list", description = "Lists all registered users")
    fun list(): String {
        return "Registered users: ${users.values.joinToString(", ")}"
    }

    @BotCommand(command = "/stop", description = "Removes user to the list of registered users")
    fun stop(@UserValue userId: Long): String {
        // remove returns the stored name, so the farewell uses the name saved at /start.
        return users.remove(userId)?.let { "Bye, $it!" } ?: "You are not registered!"
    }
}
