/*
 * Signed-out or signed-in state, marked for the native core.
 */
package cz.dorvezo.softphone.chime.calendar.data

import cz.dorvezo.ali.JNI

@JNI
enum class LoginState {
    LoggedOut,
    LoggedIn
}
