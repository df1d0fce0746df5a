/*
 * Entry point that starts the Spring context from DemoApplication, passing the command-line
 * arguments through.
 */
package io.github.zaldalia.starter.use

import org.springframework.boot.runApplication

fun main(args: Array<String>) {
    runApplication<DemoApplication>(*args)
}
