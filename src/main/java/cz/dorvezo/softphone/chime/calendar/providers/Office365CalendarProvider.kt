/*
 * Office 365 calendar provider: an ExternalCalendarProvider of type OFFICE_365 that adds nothing
 * of its own.
 */
package cz.dorvezo.softphone.chime.calendar.providers

import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import observable.ObservableValue

internal class Office365CalendarProvider(
    state: ObservableValue<CalendarProviderState>?
) : ExternalCalendarProvider(CalendarType.OFFICE_365, state)
