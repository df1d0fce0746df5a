package io.github.zaldalia.starter.telegram.annotation.param

/**
 * The parameter takes the whole text of the message, command included.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class WholeTextValue
