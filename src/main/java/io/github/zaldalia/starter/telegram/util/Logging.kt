package io.github.zaldalia.starter.telegram.util

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The logger of the receiver's class.
 */
val Any.logger: Logger
    get() = LoggerFactory.getLogger(javaClass)
