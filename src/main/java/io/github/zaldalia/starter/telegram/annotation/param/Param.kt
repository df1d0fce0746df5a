package io.github.zaldalia.starter.telegram.annotation.param

/**
 * The parameter takes the words after the command, in order.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Param
