/*
 * Receives native calendar callbacks that carry a provider name, and forwards to the handle
 * methods only those whose name maps through CalendarType.fromValue to this observer's
 * calendarType.
 */
package cz.dorvezo.softphone.chime.calendar.providers

import cz.dorvezo.ali.JNI
import cz.dorvezo.softphone.chime.calendar.data.CalendarEventsUpdate
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ProviderState

interface ExternalCalendarObserver {
    val calendarType: CalendarType

    fun handleEventsUpdate(update: CalendarEventsUpdate)
    fun handleStateChange(state: ProviderState)

    @JNI
    fun onEventsUpdated(provider: String, update: CalendarEventsUpdate) {
        // Both callbacks use the same check, so an update or state for a provider naming another
        // calendar type is dropped without any handler running.
        if (calendarType == CalendarType.fromValue(provider)) {
            handleEventsUpdate(update)
        }
    }

    @JNI
    fun onStateChanged(provider: String, state: ProviderState) {
        if (calendarType == CalendarType.fromValue(provider)) {
            handleStateChange(state)
        }
    }
}
