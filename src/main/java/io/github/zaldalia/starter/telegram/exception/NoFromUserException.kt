package io.github.zaldalia.starter.telegram.exception

import dev.inmo.tgbotapi.types.message.abstracts.Message

/**
 * A command needs the sender of a message that has none, such as a channel post.
 */
class NoFromUserException(message: Message) :
    RuntimeException("Message ${message.messageId.long} in chat ${message.chat.id.chatId.long} has no sender")
