package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/** The state of a meeting's recording while the meeting runs. */
@JNI
enum class RecordingStatus { Stopped, Starting, Running, Failed }
