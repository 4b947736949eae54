package cz.dorvezo.softphone.chime.calendar.providers

import cz.dorvezo.ali.JNI
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import observable.ObservableValue

internal class GoogleCalendarProvider(
    state: ObservableValue<CalendarProviderState>?
) : ExternalCalendarProvider(CalendarType.GOOGLE, state) {

    /** Google accounts log in through Google sign-in, which hands the account to the native core. */
    @JNI
    external fun signIn()
}
