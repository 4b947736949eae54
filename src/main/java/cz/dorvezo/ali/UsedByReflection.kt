package cz.dorvezo.ali

/**
 * Marks a class that is created by its name, so nothing in the code refers to it directly.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR)
annotation class UsedByReflection
