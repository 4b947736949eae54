/*
 * Checks what the softphone reports to tracking, read back from the in-memory lists of
 * ShadowSoftphoneTrackingImpl. The diagnostic-data preference switches two collectors together.
 * With it off, neither creating an activity nor showing incoming-call notifications submits
 * anything. With it on, each submits an entry. Turning it off again stops both. Custom keys follow
 * call preferences as those change.
 */
package cz.dorvezo.softphone.tracking

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import cz.dorvezo.libsoftphone.tracking.TrackingType
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.notification.SoftphoneNotificationService
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SoftphoneTrackingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the shadow's static list, shared across tests, so the first test clears it before it
     * counts.
     */
    private val submitted = ShadowSoftphoneTrackingImpl.submitted

    @Test
    fun diagnosticDataPreferenceAddsAndRemovesBothCollectors() {
        submitted.clear()
        val key = SoftphoneGuiContext.instance().collectDiagnosticData
        val notifications = Embryo.getService(SoftphoneNotificationService::class.java)
        val fullScreen = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        // Creates one activity and shows two incoming calls, the first with a full-screen intent
        // and the second without. Enabled tracking should record one screen view and two events,
        // told apart as fullScreen and notification.
        fun showScreenAndCall() {
            Robolectric.buildActivity(Activity::class.java).create()
            notifications.showIncomingCall(Notification.Builder(app, "calls").setFullScreenIntent(fullScreen, true).build())
            notifications.showIncomingCall(Notification.Builder(app, "calls").build())
        }
        showScreenAndCall()
        assertEquals(0, submitted.size)

        // commit writes the preference at once, before the next round of screen and calls runs.
        key.preferences.edit().putBoolean(key.name, true).commit()
        showScreenAndCall()
        assertEquals(
            listOf(
                TrackingType.SCREEN_VIEW to mapOf("screen" to "Activity"),
                TrackingType.EVENT to mapOf("incomingCallUI" to "fullScreen"),
                TrackingType.EVENT to mapOf("incomingCallUI" to "notification"),
            ),
            submitted,
        )

        key.preferences.edit().putBoolean(key.name, false).commit()
        showScreenAndCall()
        // The count stays at 3: the entries from the enabled round remain, and the disabled round
        // adds none.
        assertEquals(3, submitted.size)
    }

    @Test
    fun customKeysFollowCallPreferences() {
        val customKeys = ShadowSoftphoneTrackingImpl.customKeys
        // These keys are already set when the test starts: the integration mode as the string
        // "null" and is_likely_tablet as "false".
        assertEquals("null", customKeys["call_integration_mode"])
        assertEquals("false", customKeys["is_likely_tablet"])
        val mode = SoftphoneGuiContext.instance().incomingCallsMode
        // The custom key follows the preference change with no further call from the test.
        mode.preferences.edit().putString(mode.name, "fullScreen").commit()
        assertEquals("fullScreen", customKeys["incoming_calls_mode"])
    }
}
