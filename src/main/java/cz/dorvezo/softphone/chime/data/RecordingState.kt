package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/** The state of a stored recording. */
@JNI
enum class RecordingState { Processing, Available, Failed }
