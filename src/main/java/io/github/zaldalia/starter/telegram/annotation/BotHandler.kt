package io.github.zaldalia.starter.telegram.annotation

/**
 * Marks a bean whose functions annotated with [BotCommand] are the bot's commands.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class BotHandler
