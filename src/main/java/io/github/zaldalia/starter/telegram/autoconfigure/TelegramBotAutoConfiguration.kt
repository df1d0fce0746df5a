package io.github.zaldalia.starter.telegram.autoconfigure

import dev.inmo.tgbotapi.bot.TelegramBot
import dev.inmo.tgbotapi.utils.telegramBotAPIDefaultUrl
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.AutoConfigurationExcludeFilter
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.FilterType
import dev.inmo.tgbotapi.extensions.api.telegramBot as createTelegramBot

/**
 * Starts the bot of the application: the starter's filters and resolvers, the bot created from
 * `telegram.bot.token` and `telegram.bot.api-url`, and the long polling that dispatches commands.
 */
@AutoConfiguration
@ComponentScan(
    "io.github.zaldalia.starter.telegram",
    excludeFilters = [ComponentScan.Filter(type = FilterType.CUSTOM, classes = [AutoConfigurationExcludeFilter::class])]
)
class TelegramBotAutoConfiguration {

    @Bean
    fun telegramBot(
        @Value("\${telegram.bot.token}") token: String,
        @Value("\${telegram.bot.api-url:$telegramBotAPIDefaultUrl}") apiUrl: String
    ): TelegramBot = createTelegramBot(token, apiUrl)
}
