package cz.dorvezo.ali

/**
 * Java side of an object that lives in the native core.
 */
abstract class Pointer {
    /** Address of the native object; the native core sets it when it constructs the object. */
    @JNI
    @JvmField
    protected var nativeHandle: Long = 0
}
