package cz.dorvezo.libsoftphone.data

import cz.dorvezo.ali.JNI

/** A text the native core asks for by the name of the app's string resource. */
data class TranslationRequest @JNI constructor(@get:JNI val key: String)
