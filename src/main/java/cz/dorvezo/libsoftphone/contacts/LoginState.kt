/*
 * Signed-out or signed-in state, used by the contacts code.
 */
package cz.dorvezo.libsoftphone.contacts

enum class LoginState { LoggedOut, LoggedIn }
