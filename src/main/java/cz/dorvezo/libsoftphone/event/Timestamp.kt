package cz.dorvezo.libsoftphone.event

import cz.dorvezo.ali.JNI

/**
 * A point in time as the native core passes it: milliseconds since the epoch.
 */
class Timestamp @JNI constructor(@JNI val value: Long) {
    companion object {
        @JvmStatic
        fun fromMillis(millis: Long) = Timestamp(millis)
    }
}
