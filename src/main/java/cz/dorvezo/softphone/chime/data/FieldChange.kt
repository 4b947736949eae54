/*
 * Pairs a string key with a Json value, built by native code.
 */
package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.ali.Json

class FieldChange @JNI constructor(
    @JNI private val key: String,
    @JNI private val value: Json
)
