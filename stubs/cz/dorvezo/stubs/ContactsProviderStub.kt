// Stands in for Android's contacts provider (authority com.android.contacts), which Robolectric
// lacks: an in-memory SQLite store of contacts and their data rows (phone numbers, photos) that
// answers queries with their projection, selection and selection arguments, and takes inserts.
// Its Install plugin registers a fresh one before each Robolectric run starts the application.
package cz.dorvezo.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.IContentProvider
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import org.robolectric.RuntimeEnvironment
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowContentResolver

class ContactsProviderStub : ContentProvider() {
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, starred INTEGER NOT NULL DEFAULT 0, photo_uri TEXT)")
            execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, data15 BLOB)")
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val path = uri.pathSegments
        val (table, where, args) = when {
            path == listOf("contacts") -> Triple("contacts", null, emptyArray())
            path.size == 2 && path[0] == "contacts" -> Triple("contacts", "_id = ?", arrayOf(path[1]))
            path.size == 3 && path[2] == ContactsContract.Contacts.Photo.CONTENT_DIRECTORY ->
                Triple("data", "contact_id = ? AND mimetype = ?", arrayOf(path[1], Photo.CONTENT_ITEM_TYPE))
            path == listOf("data") -> Triple("data", null, emptyArray())
            path == listOf("data", "phones") -> Triple("data", "mimetype = ?", arrayOf(Phone.CONTENT_ITEM_TYPE))
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        val filter = listOfNotNull(where, selection?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }
        return db.query(table, projection, filter, args + selectionArgs.orEmpty(), null, null, sortOrder)
    }

    /** Adds a row to the table that the URI names: contacts or data. */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(uri.lastPathSegment!!, null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = throw UnsupportedOperationException()

    override fun getType(uri: Uri) = when {
        uri.pathSegments == listOf("contacts") -> ContactsContract.Contacts.CONTENT_TYPE
        uri.pathSegments.size == 2 && uri.pathSegments[0] == "contacts" -> ContactsContract.Contacts.CONTENT_ITEM_TYPE
        else -> null
    }

    /** Calls through the provider's binder (opening a photo file) need its context: attached on first use. */
    override fun getIContentProvider(): IContentProvider {
        if (context == null) {
            attachInfo(RuntimeEnvironment.getApplication(), ProviderInfo().apply { authority = ContactsContract.AUTHORITY })
        }
        return super.getIContentProvider()
    }

    class Install : TestEnvironmentLifecyclePlugin {
        override fun onSetupApplicationState() =
            ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, ContactsProviderStub())
    }
}
