/*
 * Shows the launcher layout and, on first creation only, fills its content container with a
 * fragment created by class name through the fragment factory.
 */
package cz.dorvezo.gui

import android.os.Bundle
import cz.dorvezo.app.BaseActivity
import cz.dorvezo.gui.softphone.R

/**
 * The launcher screen: hosts the meetings part, created by its class name.
 */
class LauncherActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        // A restored activity gets its fragment back from the fragment manager's saved state, so
        // adding one here would replace it with a fresh instance.
        if (savedInstanceState == null) {
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, CHIME_FRAGMENT)
            // commitNow attaches the fragment before onCreate returns.
            supportFragmentManager.beginTransaction().replace(R.id.launcher_content, fragment).commitNow()
        }
    }

    private companion object {
        /**
         * Resolved by reflection through the class loader, so a renamed class fails only at run
         * time.
         */
        const val CHIME_FRAGMENT = "cz.dorvezo.softphone.chime.fragment.ChimeFragment"
    }
}
