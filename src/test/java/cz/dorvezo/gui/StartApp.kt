/*
 * Renders the launcher on a 360 by 640 dp xhdpi screen with native graphics, so the drawn window
 * is a real image that can be saved.
 */
package cz.dorvezo.gui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import chimeaccount.ChimeAccountStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric: starts LauncherActivity, prints the visible texts and saves
 * target/start.png. -Dstart.signedIn=true starts as a user whose account is set up;
 * -Dstart.tab=home|meetings|history|recordings|settings selects a tab first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val looper = shadowOf(Looper.getMainLooper())
        if (System.getProperty("start.signedIn") == "true") {
            // Idling the looper afterwards lets the pending work run, so the account is saved
            // before the launcher starts.
            ChimeMeetingHandler.instance.getAccountAsync(true) { account, _ -> ChimeAccountStore.saveAccount(account) }
            looper.idle()
        }
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        looper.idle()
        System.getProperty("start.tab")?.let { tab ->
            activity.findViewById<BottomNavigationView>(R.id.chime_bottom_navigation).selectedItemId =
                activity.resources.getIdentifier(tab, "id", activity.packageName)
            looper.idle()
        }
        val root = activity.window.decorView
        printTexts(root)
        // The bitmap takes the decor view's laid-out size, which is only known after setup and
        // idling.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and a missing target folder makes the
        // stream fail to open.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun printTexts(view: View) {
        // isShown also checks ancestors, so each hidden view is skipped together with its whole
        // subtree.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
