package cz.dorvezo.softphone.chime.calendar.data

import cz.dorvezo.ali.JNI

/**
 * What the native core's provider is doing: idle, or syncing its calendars.
 */
@JNI
enum class ProviderState {
    Idle,
    Syncing
}
