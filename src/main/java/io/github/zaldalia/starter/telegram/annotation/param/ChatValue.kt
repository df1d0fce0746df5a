package io.github.zaldalia.starter.telegram.annotation.param

/**
 * The parameter takes the chat of the message, or its id on a Long.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ChatValue
