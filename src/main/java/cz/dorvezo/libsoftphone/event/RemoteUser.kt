package cz.dorvezo.libsoftphone.event

import cz.dorvezo.libsoftphone.contacts.ContactId

/**
 * A remote party of a call; [contactId] is its contact when it has one.
 */
class RemoteUser(private val contactId: ContactId?) {
    fun toStreamParty() = StreamParty(contactId)
}

class StreamParty(@JvmField val contactId: ContactId?)
