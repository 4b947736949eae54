package cz.dorvezo.libsoftphone.contacts

/**
 * A contact's id within its source.
 */
class ContactId(@JvmField val source: ContactSource, @JvmField val id: String)
