package io.github.zaldalia.starter.telegram.exception

import io.github.zaldalia.starter.telegram.util.qualifiedName
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter

/**
 * Two parameter filters resolved the same parameter of a command.
 */
class DuplicateParameterFilterException(function: KFunction<*>, parameter: KParameter) :
    RuntimeException("Parameter '${parameter.name}' of ${function.qualifiedName} is resolved by more than one filter")
