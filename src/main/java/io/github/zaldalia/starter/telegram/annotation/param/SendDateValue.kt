package io.github.zaldalia.starter.telegram.annotation.param

/**
 * The parameter takes the date the message was sent.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class SendDateValue
