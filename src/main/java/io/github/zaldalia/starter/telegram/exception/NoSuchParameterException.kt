package io.github.zaldalia.starter.telegram.exception

/**
 * The message has no word for a required parameter.
 */
class NoSuchParameterException(name: String, index: Int) :
    RuntimeException("The message has no value for required parameter '$name' (index $index)")
