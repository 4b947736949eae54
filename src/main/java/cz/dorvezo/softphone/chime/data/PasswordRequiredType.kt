package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/** Whether entering a room asks for its password. */
@JNI
enum class PasswordRequiredType { Unknown, Required, NotRequired }
