/*
 * Tests VibratingManager under Robolectric. vibrate holds off until an activity has been set up,
 * then vibrates with or without repeating, and both stopVibrating and stopping the activity cancel
 * it. shouldRingerVibrate follows the ringer mode, the vibrate-when-ringing setting and the Do Not
 * Disturb policy for calls.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit

import android.app.Activity
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Vibrator
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VibratingManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun vibrationWaitsForElevationRepeatsAndStops() {
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        val manager = VibratingManager()
        // vibrate returns true, yet nothing vibrates until an activity is set up.
        assertTrue(manager.vibrate(false))
        assertFalse(vibrator.isVibrating)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(vibrator.isVibrating)
        // vibrate(false) asks the vibrator to repeat from index 0.
        assertEquals(0, vibrator.repeat)
        assertTrue(manager.isVibrating)
        assertTrue(manager.stopVibrating())
        assertTrue(vibrator.isCancelled)
        assertFalse(manager.isVibrating)
        // A second stop returns false because nothing is left to stop.
        assertFalse(manager.stopVibrating())

        manager.vibrate(true)
        // vibrate(true) plays once with repeat -1, and the manager does not count itself as
        // vibrating afterwards.
        assertEquals(-1, vibrator.repeat)
        assertFalse(manager.isVibrating)

        manager.vibrate(false)
        // Stopping the activity cancels the vibration too.
        activity.stop()
        assertTrue(vibrator.isCancelled)
        assertFalse(manager.isVibrating)
    }

    @Test
    fun ringerVibratesPerDndRingerModeAndSystemSetting() {
        val manager = VibratingManager()
        val audio = app.getSystemService(AudioManager::class.java)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        // In normal mode the ringer vibrates only when VIBRATE_WHEN_RINGING is 1.
        assertFalse(manager.shouldRingerVibrate())
        Settings.System.putInt(app.contentResolver, Settings.System.VIBRATE_WHEN_RINGING, 1)
        assertTrue(manager.shouldRingerVibrate())
        // Silent mode never vibrates, and vibrate mode always does.
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        assertFalse(manager.shouldRingerVibrate())
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        assertTrue(manager.shouldRingerVibrate())

        val notifications = app.getSystemService(NotificationManager::class.java)
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        // The priority-only filter blocks vibration until the policy lets calls from any sender
        // through.
        assertFalse(manager.shouldRingerVibrate())
        notifications.notificationPolicy = NotificationManager.Policy(
            NotificationManager.Policy.PRIORITY_CATEGORY_CALLS,
            NotificationManager.Policy.PRIORITY_SENDERS_ANY,
            NotificationManager.Policy.PRIORITY_SENDERS_ANY,
        )
        assertTrue(manager.shouldRingerVibrate())
    }
}
