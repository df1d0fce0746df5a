package io.github.zaldalia.starter.telegram.util

import kotlin.reflect.KAnnotatedElement
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.javaMethod
import kotlin.reflect.jvm.jvmErasure

/**
 * The class of the parameter's type.
 */
val KParameter.clazz: KClass<*>
    get() = type.jvmErasure

/**
 * The function's class and name, as in `com.example.Controller.hello`.
 */
val KFunction<*>.qualifiedName: String
    get() = "${javaMethod?.declaringClass?.name}.$name"

/**
 * True when the element carries [annotation], directly or through an annotation that carries it.
 */
fun KAnnotatedElement.hasAnnotationInherited(annotation: KClass<out Annotation>): Boolean =
    annotations.any { it.annotationClass.isOrCarries(annotation, mutableSetOf()) }

private fun KClass<out Annotation>.isOrCarries(
    annotation: KClass<out Annotation>,
    seen: MutableSet<KClass<*>>
): Boolean = this == annotation
        || (seen.add(this) && annotations.any { it.annotationClass.isOrCarries(annotation, seen) })

/**
 * How many value parameters before [parameter] carry [annotation]: the first such parameter is 0.
 */
fun KFunction<*>.indexOfParameterWithAnnotation(
    parameter: KParameter,
    annotation: KClass<out Annotation>
): Int = valueParameters.takeWhile { it != parameter }.count { it.hasAnnotationInherited(annotation) }
