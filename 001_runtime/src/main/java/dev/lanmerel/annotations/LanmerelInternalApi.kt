package dev.lanmerel.annotations

/**
 * Marks API that generated code and the runtime use between themselves. It is not meant for
 * hand-written host code.
 */
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.CONSTRUCTOR,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
)
public annotation class LanmerelInternalApi
