package io.github.zaldalia.starter.telegram.annotation

import io.github.zaldalia.starter.telegram.filter.CommandFilter
import kotlin.reflect.KClass

/**
 * The annotated filter's order is [offset] less than the order of [filter], so it runs before it.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class FilterBefore(
    val filter: KClass<out CommandFilter>,
    val offset: Int,
)
