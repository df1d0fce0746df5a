package io.github.zaldalia.starter.telegram.annotation

/**
 * Marks a function of a [BotHandler] as the handler of [command] (with its leading slash).
 * The [description] is what Telegram shows in the command list.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class BotCommand(
    val command: String,
    val description: String,
    val example: String = "",
)
