package io.github.zaldalia.starter.telegram.exception

import io.github.zaldalia.starter.telegram.util.clazz
import io.github.zaldalia.starter.telegram.util.qualifiedName
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter

/**
 * A parameter's annotation does not fit its type.
 */
class InvalidTypeException(function: KFunction<*>, parameter: KParameter, expectedTypes: List<KClass<*>>) :
    RuntimeException(
        "Parameter '${parameter.name}' of ${function.qualifiedName} is ${parameter.clazz.qualifiedName}, " +
                "expected one of ${expectedTypes.joinToString { it.qualifiedName.toString() }}"
    )
