package io.github.zaldalia.starter.telegram.exception

import io.github.zaldalia.starter.telegram.util.qualifiedName
import kotlin.reflect.KFunction

/**
 * A command whose result is to be sent returned null.
 */
class NoReturnValueException(function: KFunction<*>) :
    RuntimeException("${function.qualifiedName} returned no value to send")
