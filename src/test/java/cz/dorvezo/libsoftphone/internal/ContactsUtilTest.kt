/*
 * Tests ContactsUtil against Robolectric's contacts provider. store() inserts a contact with a
 * lookup key and a star flag and returns its id, and call() wraps an optional contact id into a
 * CallEvent with one remote user from the addressbook source. Without READ_CONTACTS the lookups
 * answer null, empty or false, and with it they read the inserted rows.
 */
package cz.dorvezo.libsoftphone.internal

import android.Manifest
import android.content.ContentValues
import android.content.res.Resources
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import cz.dorvezo.libsoftphone.contacts.ContactId
import cz.dorvezo.libsoftphone.contacts.ContactSource
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.stubs.ShadowInstanceContacts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsUtilTest {
    private val app = RuntimeEnvironment.getApplication()
    private val source = ContactSource("addressbook")

    private fun store(lookup: String, starred: Boolean) = app.contentResolver.insert(Contacts.CONTENT_URI, ContentValues().apply {
        put(Contacts.LOOKUP_KEY, lookup); put(Contacts.STARRED, if (starred) 1 else 0)
    })!!.lastPathSegment!!

    private fun call(contactId: String?) = CallEvent(listOf(RemoteUser(contactId?.let { ContactId(source, it) })))

    @Test
    fun contactsAnswerOnlyWithPermission() {
        val starred = store("key-a", starred = true)
        assertNull(ContactsUtil.getLookupUri(starred))
        assertEquals(emptyList<String>(), ContactsUtil.getStarredContactIds())
        assertFalse(ContactsUtil.isStarredContact(starred))

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        assertEquals("content://com.android.contacts/contacts/lookup/key-a/$starred", ContactsUtil.getLookupUri(starred))
        // An id with no row gives null.
        assertNull(ContactsUtil.getLookupUri("99"))
    }

    @Test
    fun starredAndUnstarredContactsAndCallers() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val starred = store("key-a", starred = true)
        val unstarred = store("key-b", starred = false)

        assertEquals(listOf(starred), ContactsUtil.getStarredContactIds())
        assertTrue(ContactsUtil.isStarredContact(starred))
        assertFalse(ContactsUtil.isStarredContact(unstarred))
        assertTrue(ContactsUtil.isStarredRemoteUser(call(starred)))
        assertFalse(ContactsUtil.isStarredRemoteUser(call(unstarred)))
        // An empty id, a user without a contact and an event without users all count as not
        // starred.
        assertFalse(ContactsUtil.isStarredRemoteUser(call("")))
        assertFalse(ContactsUtil.isStarredRemoteUser(call(null)))
        assertFalse(ContactsUtil.isStarredRemoteUser(CallEvent(emptyList())))
    }

    @Test
    fun phoneTypeLabelKeepsCustomLabelElseNamesTheSystemOne() {
        val res: Resources = app.resources
        // A custom label is kept only for TYPE_CUSTOM with nonempty text; otherwise the type's
        // system name is returned and the label is ignored.
        assertEquals("Work line", ContactsUtil.getPhoneTypeLabel(res, Phone.TYPE_CUSTOM, "Work line"))
        assertEquals("@phoneTypeCustom", ContactsUtil.getPhoneTypeLabel(res, Phone.TYPE_CUSTOM, ""))
        assertEquals("@phoneTypeMobile", ContactsUtil.getPhoneTypeLabel(res, Phone.TYPE_MOBILE, "ignored"))
    }

    @Test
    fun contactSourceAvailableWhenTheCoreOffersIt() {
        // The contact sources come from this stub field, and only a source equal to one of them
        // counts as available.
        ShadowInstanceContacts.sources = arrayOf(ContactSource("addressbook"))
        assertTrue(ContactsUtil.isContactSourceAvailable(source))
        assertFalse(ContactsUtil.isContactSourceAvailable(ContactSource("directory")))
    }
}
