package cz.dorvezo.imageloader

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.ContactsContract.Contacts
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.softphone.quickdial.QuickDialItem
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executors

/**
 * Loads avatars off the main thread and hands each bitmap (null when there is none) to its listener
 * on the main thread.
 */
class ImageLoader private constructor(private val context: Context) {
    fun interface BitmapLoadListener {
        fun onBitmapLoadFinished(bitmap: Bitmap?)
    }

    /** The contact's photo from the address book, its full-size one when [large]. */
    fun loadContactAvatar(contactId: String, large: Boolean, listener: BitmapLoadListener) = load(listener) {
        val uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId.toLong())
        Contacts.openContactPhotoInputStream(context.contentResolver, uri, large)
    }

    /** The quick-dial item's avatar, a file of the app's files named by its file id. */
    fun loadQuickDialAvatar(item: QuickDialItem, large: Boolean, listener: BitmapLoadListener) = load(listener) {
        item.fileId?.let { File(context.filesDir, it) }?.takeIf { it.exists() }?.inputStream()
    }

    private fun load(listener: BitmapLoadListener, open: () -> InputStream?) = executor.execute {
        val bitmap = open()?.use { BitmapFactory.decodeStream(it) }
        AndroidUtil.handler.post { listener.onBitmapLoadFinished(bitmap) }
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()

        @JvmStatic
        fun create(context: Context) = ImageLoader(context.applicationContext)
    }
}
