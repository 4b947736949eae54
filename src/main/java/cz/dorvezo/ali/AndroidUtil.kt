/*
 * Keeps the application context in a static field once init runs, and routes resource, drawable,
 * colour, dimension, screen-size and permission lookups through it. Every member except handler
 * reads the lateinit context, so calling any of them before init throws
 * UninitializedPropertyAccessException.
 */
package cz.dorvezo.ali

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * The application context and the lookups that go through it.
 */
@SuppressLint("StaticFieldLeak")
object AndroidUtil {
    private lateinit var context: Context

    /** The main looper's handler. */
    @JvmStatic
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** Called by the Application as it starts. */
    @JvmStatic
    fun init(context: Context) {
        // Storing the application context keeps an Activity from being held by this static field;
        // the fallback covers a context whose applicationContext is null.
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun getContext(): Context = context

    @JvmStatic
    fun getApplicationContext(): Context = context

    @JvmStatic
    fun getResources(): Resources = context.resources

    @JvmStatic
    fun getDrawable(resId: Int): Drawable? = ContextCompat.getDrawable(context, resId)

    @JvmStatic
    fun getColor(resId: Int): Int = ContextCompat.getColor(context, resId)

    /**
     * Returns the raw scaled float; getDimensionPixelSize rounds to whole pixels and gives at
     * least 1 for a non-zero size.
     */
    @JvmStatic
    fun getDimension(resId: Int): Float = getResources().getDimension(resId)

    @JvmStatic
    fun getDimensionPixelSize(resId: Int): Int = getResources().getDimensionPixelSize(resId)

    /**
     * widthPixels follows the current orientation, so the value changes when the device rotates.
     */
    @JvmStatic
    fun getScreenWidth(): Int = getResources().displayMetrics.widthPixels

    /** A large or larger screen is most likely a tablet's. */
    @JvmStatic
    fun isLikelyTablet(): Boolean =
        (getResources().configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
            Configuration.SCREENLAYOUT_SIZE_LARGE

    @JvmStatic
    fun checkPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
