// Stands in for Google sign-in, which hands the Google account to the native calendar core
// (ShadowExternalCalendarProvider): signing in logs the Google provider in.
package cz.dorvezo.softphone.chime.calendar.providers

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleCalendarProvider::class)
class ShadowGoogleCalendarProvider : ShadowExternalCalendarProvider() {
    @Implementation
    protected fun signIn() = logIn()
}
