package io.github.zaldalia.starter.telegram.annotation.param

/**
 * The parameter takes the words after those that the @Param parameters take.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class RemainingParams
