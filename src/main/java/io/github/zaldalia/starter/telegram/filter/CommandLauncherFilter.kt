/*
 * Invokes the command with the arguments that earlier filters placed in the request's parameter
 * array, ordered at 100 and accepting every function. It pairs each value parameter with the array
 * slot at its position, decides which absent values may be skipped, and stores the command's
 * return value in the response.
 */
package io.github.zaldalia.starter.telegram.filter

import io.github.zaldalia.starter.telegram.annotation.IgnoreException
import io.github.zaldalia.starter.telegram.exception.ParameterResolverNotFoundException
import io.github.zaldalia.starter.telegram.util.logger
import io.github.zaldalia.starter.telegram.util.qualifiedName
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.valueParameters
import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

@Component
@Order(100)
public class CommandLauncherFilter : CommandFilter {

    override fun isApplicable(function: KFunction<*>): Boolean = true

    override suspend fun filter(context: FilterContext, request: CommandRequest, response: CommandResponse) {
        val command = context.command
        val function = command.function
        val parameters = function.valueParameters
        // Non-null values go into the map, and null for a required nullable parameter; another
        // parameter whose slot is null is left out of the call.
        val parametersMap = hashMapOf<KParameter, Any?>()

        // Slot i of request.parameters belongs to the i-th value parameter, so a function with two
        // value parameters reads slots 0 and 1.
        parameters.forEachIndexed { index, parameter ->
            val parameterValue = request.parameters[index]
            if (parameterValue != null) {
                parametersMap[parameter] = parameterValue
                return@forEachIndexed
            }

            // Unresolved parameters are only reported when they are required and non-nullable
            if (parameter.isOptional || parameter.type.isMarkedNullable) {
                if (!parameter.isOptional) parametersMap[parameter] = null
                return@forEachIndexed
            }

            // A missing required non-nullable value throws unless the function has an
            // IgnoreException annotation naming ParameterResolverNotFoundException; in that case
            // the parameter is left out of the map and the loop moves on.
            val ignoreAnnotation = function.annotations.filterIsInstance<IgnoreException>()
                .firstOrNull { it.value.java == ParameterResolverNotFoundException::class.java }

            if (ignoreAnnotation == null) {
                throw ParameterResolverNotFoundException(function, parameter)
            }

            if (ignoreAnnotation.printWarning) {
                logger.warn("Exception ${ParameterResolverNotFoundException::class.qualifiedName} is ignored for function ${function.qualifiedName}")
            }
        }

        // Whatever execute returns, including null, replaces the response result.
        response.result = command.execute(parametersMap)
    }
}
