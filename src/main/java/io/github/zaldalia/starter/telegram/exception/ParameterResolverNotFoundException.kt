package io.github.zaldalia.starter.telegram.exception

import io.github.zaldalia.starter.telegram.util.qualifiedName
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter

/**
 * No parameter filter resolved a required parameter of a command.
 */
class ParameterResolverNotFoundException(function: KFunction<*>, parameter: KParameter) :
    RuntimeException("No parameter filter resolved parameter '${parameter.name}' of ${function.qualifiedName}")
