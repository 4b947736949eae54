/*
 * Callbacks telling which contact source's index has changed.
 */
package cz.dorvezo.libsoftphone.support

import cz.dorvezo.libsoftphone.contacts.ContactSource

object Listeners {
    fun interface OnContactSourceIndexChanged {
        fun onContactSourceIndexChanged(source: ContactSource)
    }
}
