package cz.dorvezo.libsoftphone.contacts

/**
 * A source of contacts that the native core knows, by its name.
 */
data class ContactSource(@JvmField val value: String)
