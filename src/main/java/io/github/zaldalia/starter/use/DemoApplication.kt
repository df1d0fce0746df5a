/*
 * Spring Boot configuration root; component scanning from this package finds the bot controllers.
 */
package io.github.zaldalia.starter.use

import org.springframework.boot.autoconfigure.SpringBootApplication

@SpringBootApplication
class DemoApplication
