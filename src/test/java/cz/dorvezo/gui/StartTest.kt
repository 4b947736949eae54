/*
 * Checks that the startup lifecycle is ready under Robolectric, and that LauncherActivity hosts a
 * ChimeFragment whose bottom navigation swaps the fragment shown in content_view.
 */
package cz.dorvezo.gui

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.fragment.ChimeAccountInitFragment
import cz.dorvezo.softphone.chime.fragment.ChimeFragment
import cz.dorvezo.softphone.chime.fragment.ChimeHistoryFragment
import cz.dorvezo.softphone.chime.fragment.ChimeHomeFragment
import cz.dorvezo.softphone.chime.fragment.ChimeMeetingsFragment
import cz.dorvezo.softphone.chime.fragment.ChimeRecordingsFragment
import cz.dorvezo.softphone.chime.fragment.ChimeSettingsFragment
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun applicationStartsItsServices() {
        var ready = false
        Embryo.getStartupHandler().lifecycle.whenReady { ready = true }
        // Reading the flag right after the call requires the callback to have run during
        // whenReady.
        assertTrue(ready)
    }

    @Test
    fun launcherShowsTheMeetingsTabAndSwitchesTabs() {
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val chime = activity.supportFragmentManager.findFragmentById(R.id.launcher_content) as ChimeFragment
        val navigation = activity.findViewById<BottomNavigationView>(R.id.chime_bottom_navigation)
        assertEquals(View.VISIBLE, navigation.visibility)
        // The tab fragments live in ChimeFragment's child manager, not in the activity's manager.
        fun shown(id: Int): Fragment? = chime.childFragmentManager.findFragmentById(id)
        assertTrue(shown(R.id.content_view) is ChimeHomeFragment)
        // a new user is asked to set the account up first
        assertTrue(shown(R.id.fragment_view) is ChimeAccountInitFragment)
        // Home comes last, so each selection moves away from the current tab and the loop ends
        // where it started.
        mapOf(R.id.meetings to ChimeMeetingsFragment::class.java, R.id.history to ChimeHistoryFragment::class.java,
            R.id.recordings to ChimeRecordingsFragment::class.java, R.id.settings to ChimeSettingsFragment::class.java,
            R.id.home to ChimeHomeFragment::class.java).forEach { (item, tab) ->
            navigation.selectedItemId = item
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(tab.isInstance(shown(R.id.content_view)))
            // requireView throws if the fragment has no view yet, and isShown checks that the view
            // is visible through all its ancestors.
            assertTrue(shown(R.id.content_view)!!.requireView().isShown)
        }
    }
}
