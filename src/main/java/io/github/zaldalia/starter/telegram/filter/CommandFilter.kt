package io.github.zaldalia.starter.telegram.filter

import kotlin.reflect.KFunction

/**
 * # Command Filter
 * One step of the handling of a command message. The filters that apply to a command run in
 * their order for each of its messages.
 */
public interface CommandFilter {

    public fun isApplicable(function: KFunction<*>): Boolean

    public suspend fun filter(context: FilterContext, request: CommandRequest, response: CommandResponse)
}
