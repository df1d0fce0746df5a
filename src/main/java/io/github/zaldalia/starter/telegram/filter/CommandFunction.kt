package io.github.zaldalia.starter.telegram.filter

import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.instanceParameter

/**
 * # Command Function
 * A bot command: the unbound member function of a bot handler, and the bean it is called on.
 *
 * @property bean The bot handler bean.
 * @property function The command function.
 */
public class CommandFunction(
    public val bean: Any,
    public val function: KFunction<*>,
) {
    /**
     * Calls the function on the bean; a parameter missing from [parameters] takes its default.
     */
    public suspend fun execute(parameters: Map<KParameter, Any?>): Any? =
        function.callSuspendBy(parameters + (function.instanceParameter!! to bean))
}
