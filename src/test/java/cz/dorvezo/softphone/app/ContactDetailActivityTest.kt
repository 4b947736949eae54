/*
 * Exercises the contact detail screen under Robolectric against contacts written straight into the
 * app's content resolver. Each test stores a contact with storeContact and opens the activity on
 * its URI with open, or opens it on a tel: URI. It then waits with idleUntil for work that
 * finishes after setup, such as the loaded photo or a bound list row. READ_CONTACTS is granted in
 * the constructor, so it already holds when any activity is built.
 */
package cz.dorvezo.softphone.app

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.Intents
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable
import cz.dorvezo.stubs.ShadowUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/**
 * NATIVE graphics mode runs real bitmap code, which the photo check relies on when it reads back
 * the decoded width.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactDetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * JUnit builds a new instance for every test, so this grant is repeated before each one.
     */
    init {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    /**
     * Inserts the contact row, then a phone data row linked by the id taken from the returned URI.
     * With photoSize above zero it also sets PHOTO_URI and adds a photo data row holding a square
     * PNG of that side. It returns the contact URI, which the tests open directly.
     */
    private fun storeContact(name: String, number: String, photoSize: Int = 0): Uri {
        val resolver = app.contentResolver
        val contact = resolver.insert(Contacts.CONTENT_URI, ContentValues().apply {
            put(Contacts.DISPLAY_NAME, name)
            // This is set only when a photo row follows, so a contact without a photo leaves the
            // column unset.
            if (photoSize > 0) put(Contacts.PHOTO_URI, "photo")
        })!!
        // The new contact id is the URI's last path segment, for example 5 in a URI ending in
        // /contacts/5.
        val id = contact.lastPathSegment!!.toLong()
        resolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.CONTACT_ID, id); put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE); put(Phone.NUMBER, number)
        })
        if (photoSize > 0) {
            // This is a photoSize by photoSize ARGB bitmap compressed as PNG at quality 100. With
            // photoSize 1000 the shown drawable reports an intrinsic width of 1000, which the
            // first test checks.
            val png = ByteArrayOutputStream().also {
                Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            resolver.insert(Data.CONTENT_URI, ContentValues().apply {
                put(Data.CONTACT_ID, id); put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE); put(Photo.PHOTO, png.toByteArray())
            })
        }
        return contact
    }

    /**
     * Builds the activity with an ACTION_VIEW intent on the URI and runs it through create, start
     * and resume before returning it.
     */
    private fun open(uri: Uri) =
        Robolectric.buildActivity(ContactDetailActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()

    /**
     * Allows up to 300 rounds of draining the main looper, checking done and sleeping 10 ms, so it
     * gives up after about 3 seconds plus looper time.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            // The check comes after idle, so callbacks posted by background work have run before
            // done is evaluated.
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun storedContactShowsNameWithRoundAvatarOrFullPhoto() {
        // Without a photo, the circle view shows a generated AvatarDrawable and the name stays
        // black. A stored contact offers no add item in the menu.
        val plain = open(storeContact("bob", "+420222"))
        assertEquals("bob", plain.findViewById<TextView>(R.id.contact_name).text.toString())
        assertTrue(plain.findViewById<ImageView>(R.id.contact_avatar_circle).drawable is AvatarDrawable)
        assertEquals(Color.BLACK, plain.findViewById<TextView>(R.id.contact_name).currentTextColor)
        assertNull(plain.toolbar.menu.findItem(DetailActivity.MENU_ADD))

        // A photo wider than the screen and taller than the header fills the header.
        val photo = open(storeContact("Alice", "+420111", photoSize = 1000))
        val rec = photo.findViewById<ImageView>(R.id.contact_avatar_rec)
        // The photo is shown only after setup, so the test waits for the rectangular view before
        // checking that the circle is hidden.
        idleUntil { rec.visibility == View.VISIBLE }
        assertEquals(View.GONE, photo.findViewById<View>(R.id.contact_avatar_circle).visibility)
        assertEquals(1000, rec.drawable.intrinsicWidth)
        // Over the photo the name turns white, in contrast to the black shown with the round
        // avatar.
        assertEquals(Color.WHITE, photo.findViewById<TextView>(R.id.contact_name).currentTextColor)

        // Id 99 has no row in this test's store, so the activity finishes itself and toasts
        // contact_invalid.
        val missing = open(Uri.withAppendedPath(Contacts.CONTENT_URI, "99"))
        assertTrue(missing.isFinishing)
        assertEquals(app.getString(R.string.contact_invalid), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unknownNumberOffersAddContactThroughInsertScreen() {
        // No contact holds this number, so the number itself is shown as the name.
        val activity = open(Uri.parse("tel:+420999"))
        assertEquals("+420999", activity.findViewById<TextView>(R.id.contact_name).text.toString())

        // performIdentifierAction returns true only if an item with that id exists and was
        // performed.
        assertTrue(activity.toolbar.menu.performIdentifierAction(DetailActivity.MENU_ADD, 0))
        // The add action starts the contacts insert screen for a result, with the number in the
        // PHONE extra.
        val insert = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals("+420999", insert.getStringExtra(Intents.Insert.PHONE))
    }

    @Test
    fun tappingANumberPlacesTheCall() {
        val activity = open(storeContact("Carol", "+420333"))
        val list = activity.findViewById<RecyclerView>(R.id.info_listview)
        // Rows bind after setup, and position 1 is the row whose click should dial, so the test
        // waits until its view holder exists.
        idleUntil { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // ShadowUtils records every placed call. Exactly one call to the stored number is
        // expected, tagged detail_activity, with null in the other two fields.
        assertEquals(listOf(ShadowUtils.PlacedCall("+420333", null, "detail_activity", null)), ShadowUtils.placedCalls)
    }
}
