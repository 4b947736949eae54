package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/** Why a backend request failed. */
@JNI
enum class FailureReason { None, NotFound, WrongPassword, ModeratorRequired, Conflict }
