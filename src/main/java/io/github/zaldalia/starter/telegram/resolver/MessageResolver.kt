/*
 * Reports whether a class is a subclass of the bot library's Message type or is exactly Long.
 */
package io.github.zaldalia.starter.telegram.resolver

import dev.inmo.tgbotapi.types.message.abstracts.Message
import kotlin.reflect.KClass
import kotlin.reflect.full.isSubclassOf

fun oneOfMessageTypes(clazz: KClass<*>) = clazz.isSubclassOf(Message::class) || clazz == Long::class
