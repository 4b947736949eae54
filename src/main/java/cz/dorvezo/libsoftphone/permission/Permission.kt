package cz.dorvezo.libsoftphone.permission

import android.Manifest

/** A runtime permission the app asks for, by its manifest name. */
enum class Permission(val manifestName: String) {
    MICROPHONE(Manifest.permission.RECORD_AUDIO),
    CAMERA(Manifest.permission.CAMERA),
    CONTACTS(Manifest.permission.READ_CONTACTS),
}
