package cz.dorvezo.contact

import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import cz.dorvezo.ali.AndroidUtil

/**
 * A contact of the address book (it has an id) or one made up for a number that isn't there (fake).
 */
class Contact(val contactId: String?, val displayName: String?, val largePhotoPath: String?, val entries: List<Entry>) {
    /** A number or address of the contact. */
    class Entry(@JvmField val uri: String)

    val isFake: Boolean get() = contactId == null

    val firstPhone: Entry? get() = entries.firstOrNull()

    companion object {
        @JvmStatic
        fun create(contactId: String?, displayName: String?, uri: String?) =
            Contact(contactId, displayName, null, listOfNotNull(uri?.let(::Entry)))

        /** The address book's contact with this id and its phone numbers, null when there is none. */
        @JvmStatic
        fun load(contactId: String): Contact? {
            val resolver = AndroidUtil.getContext().contentResolver
            val args = arrayOf(contactId)
            val (name, photo) = resolver.query(Contacts.CONTENT_URI, arrayOf(Contacts.DISPLAY_NAME, Contacts.PHOTO_URI),
                "${Contacts._ID} = ?", args, null)?.use {
                if (!it.moveToFirst()) return null
                it.getString(0) to it.getString(1)
            } ?: return null
            val entries = ArrayList<Entry>()
            resolver.query(Phone.CONTENT_URI, arrayOf(Phone.NUMBER), "${Phone.CONTACT_ID} = ?", args, null)?.use {
                while (it.moveToNext()) entries += Entry(it.getString(0))
            }
            return Contact(contactId, name, photo, entries)
        }
    }
}
