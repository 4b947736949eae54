package cz.dorvezo.ali

/**
 * Java side of an object that lives in the native core.
 */
abstract class Pointer
