package io.github.zaldalia.starter.telegram.annotation

import kotlin.reflect.KClass

/**
 * The starter does not throw the exception [value] for this command, and logs a warning instead
 * when [printWarning] is set.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
@Repeatable
annotation class IgnoreException(
    val value: KClass<out Throwable>,
    val printWarning: Boolean = false,
)
