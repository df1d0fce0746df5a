package io.github.zaldalia.starter.telegram.filter

/**
 * # Command Response
 * The response from the command filter.
 *
 * @property result The result of the filtering.
 */
public data class CommandResponse(
    var result: Any?
) {
    public companion object {
        /**
         * # Empty
         * The empty response.
         *
         * @return The empty response.
         */
        public fun empty(): CommandResponse {
            // Returns a new instance on every call, so setting result never affects another
            // response.
            return CommandResponse(null)
        }
    }
}
