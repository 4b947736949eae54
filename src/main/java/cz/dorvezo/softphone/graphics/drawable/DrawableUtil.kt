package cz.dorvezo.softphone.graphics.drawable

import android.graphics.drawable.Drawable
import cz.dorvezo.contact.Contact

object DrawableUtil {
    /** The avatar of a contact without a photo: its name's initial in a circle. */
    @JvmStatic
    fun getDefaultAvatarForContact(contact: Contact): Drawable =
        AvatarDrawable(null, contact.displayName?.take(1)?.uppercase().orEmpty())
}
