package io.github.zaldalia.starter.telegram.annotation

/**
 * The command's String result is not sent back as a reply.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class NoReply
