package cz.dorvezo.theme

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import cz.dorvezo.ali.AndroidUtil

/**
 * The app's theme: its drawables and colours looked up by an "@name" key, the name of the app's
 * resource. An unknown key gives null.
 */
object Theme {
    @JvmStatic
    fun getDrawable(key: String): Drawable? = resourceId(key, "drawable").takeIf { it != ResourcesCompat.ID_NULL }?.let { AndroidUtil.getDrawable(it) }

    @JvmStatic
    fun getColor(key: String): Int? = resourceId(key, "color").takeIf { it != ResourcesCompat.ID_NULL }?.let { AndroidUtil.getColor(it) }

    @SuppressLint("DiscouragedApi")
    private fun resourceId(key: String, type: String): Int {
        val context = AndroidUtil.getContext()
        return context.resources.getIdentifier(key.removePrefix("@"), type, context.packageName)
    }
}
