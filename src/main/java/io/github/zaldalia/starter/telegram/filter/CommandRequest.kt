package io.github.zaldalia.starter.telegram.filter

import dev.inmo.tgbotapi.types.message.abstracts.CommonMessage
import dev.inmo.tgbotapi.types.message.content.MessageContent

/**
 * # Command Request
 * The request to the command filter.
 *
 * @property incomingMessage The incoming message.
 * @property parameterSize The size of the parameters.
 * @property parameters The parameters.
 */
public data class CommandRequest(
    val incomingMessage: CommonMessage<MessageContent>,
    val parameterSize: Int = 0,
    val parameters: Array<Any?> = arrayOfNulls(parameterSize),
)
