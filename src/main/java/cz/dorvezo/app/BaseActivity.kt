package cz.dorvezo.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens.
 */
abstract class BaseActivity : AppCompatActivity() {
    /** Called once the screen is created and themed, to apply its own bar colours. */
    open fun onThemed() {}

    /** True from onResume to onPause. */
    var isActivityResumed = false
        private set

    override fun onResume() {
        super.onResume()
        isActivityResumed = true
    }

    override fun onPause() {
        isActivityResumed = false
        super.onPause()
    }

    fun setStatusBarColor(color: Int) {
        window.statusBarColor = color
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        onThemed()
    }
}
