package cz.dorvezo.softphone.chime.calendar.providers

import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ProviderState

/**
 * The state of each available provider, written by the providers into [internal].
 */
class CalendarProviderState {
    val internal = mutableMapOf<CalendarType, ProviderState>()

    val providers: Map<CalendarType, ProviderState>
        get() = internal
}
