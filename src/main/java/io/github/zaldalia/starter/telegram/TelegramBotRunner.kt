/*
 * Collects the annotated command functions when Spring starts the lifecycle. Then, in one
 * coroutine, it registers their names with Telegram and long-polls, routing each matching message
 * to CommandDispatcher. The coroutine lives in a scope owned by this runner. stop cancels that
 * scope, which ends the polling and releases the thread that start leaves joining it. The running
 * flag only mirrors start and stop for Spring.
 */
package io.github.zaldalia.starter.telegram

import dev.inmo.tgbotapi.bot.TelegramBot
import dev.inmo.tgbotapi.extensions.api.bot.setMyCommands
import dev.inmo.tgbotapi.extensions.behaviour_builder.buildBehaviourWithLongPolling
import dev.inmo.tgbotapi.extensions.behaviour_builder.triggers_handling.onCommand
import io.github.zaldalia.starter.telegram.annotation.BotCommand
import io.github.zaldalia.starter.telegram.annotation.BotHandler
import io.github.zaldalia.starter.telegram.filter.CommandFunction
import io.github.zaldalia.starter.telegram.util.logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.springframework.context.ApplicationContext
import org.springframework.context.SmartLifecycle
import org.springframework.stereotype.Component
import org.springframework.util.ClassUtils
import kotlin.concurrent.thread
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberFunctions
import dev.inmo.tgbotapi.types.BotCommand as TelegramBotCommand

/**
 * Finds the @BotCommand functions of the @BotHandler beans, registers their commands with
 * Telegram, and long-polls until the application context closes, dispatching each command message.
 */
@Component
class TelegramBotRunner(
    private val bot: TelegramBot,
    private val dispatcher: CommandDispatcher,
    private val applicationContext: ApplicationContext,
) : SmartLifecycle {
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e -> logger.error("The bot stopped", e) }
    )

    @Volatile
    private var running = false

    override fun start() {
        // getUserClass unwraps a Spring subclass proxy so the annotations on the declared
        // functions are found. Each pair keeps the annotation for the command name and the bean
        // for the call.
        val commands = applicationContext.getBeansWithAnnotation(BotHandler::class.java).values.flatMap { bean ->
            ClassUtils.getUserClass(bean).kotlin.memberFunctions.mapNotNull { function ->
                function.findAnnotation<BotCommand>()?.let { it to CommandFunction(bean, function) }
            }
        }
        val polling = scope.launch {
            // Runs before polling starts, and names are sent without the slash, so '/hello' is
            // registered as 'hello'. If this call throws, the coroutine ends and the exception
            // handler logs 'The bot stopped'.
            bot.setMyCommands(commands.map { (annotation, _) ->
                TelegramBotCommand(annotation.command.removePrefix("/"), annotation.description)
            })
            bot.buildBehaviourWithLongPolling(this) {
                commands.forEach { (annotation, command) ->
                    onCommand(annotation.command.removePrefix("/"), requireOnlyCommandInMessage = false) {
                        dispatcher.dispatch(this, command, it)
                    }
                }
            }
        }
        running = true
        // the coroutines' threads are daemons: this one keeps the application up while the bot polls
        thread(name = "telegram-bot") { runBlocking { polling.join() } }
    }

    override fun stop() {
        scope.cancel()
        running = false
    }

    override fun isRunning() = running
}
