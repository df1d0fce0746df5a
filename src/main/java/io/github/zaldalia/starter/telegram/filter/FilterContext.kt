package io.github.zaldalia.starter.telegram.filter

import dev.inmo.tgbotapi.extensions.behaviour_builder.BehaviourContext

/**
 * # Filter Context
 *
 * @property command The command being handled.
 * @property bot The bot that received the message.
 */
public data class FilterContext(
    val command: CommandFunction,
    val bot: BehaviourContext,
)
