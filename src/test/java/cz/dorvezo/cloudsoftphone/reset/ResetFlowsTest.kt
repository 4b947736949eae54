/*
 * Drives the CloudNecromancer reset and logout flows under Robolectric and checks what they leave
 * behind. A calendar preference and a file in filesDir represent stored state. A restart shows as
 * a killed process followed by a LauncherActivity start that carries either a new account or none.
 * Flows that ask questions go through ResetActivity, and without that activity registered the
 * flows act at once. Further tests cover prepareForPlatformReset clearing notifications, cookies,
 * ringtones and quick dial entries, and backupCurrentUser, which reports its result unless it has
 * been disposed.
 */
package cz.dorvezo.cloudsoftphone.reset

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.View
import android.webkit.CookieManager
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext
import cz.dorvezo.deeplink.entity.ThemedCloudAccount
import cz.dorvezo.forms.activity.ResetActivity
import cz.dorvezo.gui.LauncherActivity
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.reset.ResetMode
import cz.dorvezo.softphone.call.CallRedirectionServiceImp
import cz.dorvezo.startup.Embryo
import cz.dorvezo.stubs.ShadowInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResetFlowsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val necromancer = Embryo.getService(CloudNecromancer::class.java)
    private val account = ThemedCloudAccount("alice", "secret", "blue")
    private val recording = File(app.filesDir, "recording.mp4")

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * commit() writes synchronously, so the state is stored before a flow starts.
     */
    private fun storeState() {
        prefs("calendar").edit().putString("calendarType", "google").commit()
        recording.writeText("x")
    }

    private fun prefsKept() = prefs("calendar").contains("calendarType")

    /**
     * Each call consumes the next recorded activity start, so calls have to follow the order of
     * the starts.
     */
    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    private fun assertRestarted(into: ThemedCloudAccount?) {
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        val launch = nextStarted()
        assertEquals(LauncherActivity::class.java.name, launch.component!!.className)
        // A null extra means a plain reset, and an account means the launcher is handed that
        // account.
        assertEquals(into, launch.getSerializableExtra(CloudTerminatorImpl.EXTRA_CLOUD_ACCOUNT))
    }

    @Test
    fun resetWithQuestionsOpensResetActivityAndTheAnswerResetsAndRestarts() {
        storeState()
        // With true, only ResetActivity is started and nothing is cleared until the user answers.
        necromancer.startResetFlow(true)
        val asked = nextStarted()
        assertEquals(ResetActivity::class.java.name, asked.component!!.className)
        val activity = Robolectric.buildActivity(ResetActivity::class.java, asked).setup().get()
        assertTrue(prefsKept())
        // The reset flow hides the logout button.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.reset_logout).visibility)

        // Clicking reset deletes both the preferences and the recording, then restarts without an
        // account.
        activity.findViewById<View>(R.id.reset_reset).performClick()
        assertFalse(prefsKept())
        assertFalse(recording.exists())
        assertRestarted(null)
    }

    @Test
    fun logoutWithNewAccountWithoutQuestionsRunsAtOnceAndKeepsTheFiles() {
        storeState()
        necromancer.startLogoutFlowWithNewAccount(account, false)
        // Without questions, setting up the activity runs the logout at once.
        Robolectric.buildActivity(ResetActivity::class.java, nextStarted()).setup()
        assertFalse(prefsKept())
        // Logout clears the preferences but keeps files.
        assertTrue(recording.exists())
        assertRestarted(account)
    }

    @Test
    fun withoutResetActivityTheFlowsActDirectlyAndResetOrLogoutLogsOut() {
        // checkActivities makes starts of unregistered activities fail, and removing ResetActivity
        // unregisters it, so the flows cannot open it.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).removeActivity(ComponentName(app, ResetActivity::class.java))
        storeState()
        // With no activity to ask, reset-or-logout takes the logout path: the files stay and the
        // account is passed on.
        necromancer.startResetOrLogoutFlowWithNewAccount(account)
        assertFalse(prefsKept())
        assertTrue(recording.exists())
        assertRestarted(account)

        storeState()
        // Here reset runs directly and deletes the recording.
        necromancer.startResetFlow(true)
        assertFalse(recording.exists())
        assertRestarted(null)
    }

    @Test
    fun prepareForPlatformResetClearsTheAppsLiveState() {
        val notifications = app.getSystemService(NotificationManager::class.java)
        notifications.createNotificationChannel(NotificationChannel("c", "c", NotificationManager.IMPORTANCE_LOW))
        notifications.notify(1, Notification.Builder(app, "c").setSmallIcon(android.R.drawable.sym_def_app_icon).build())
        CookieManager.getInstance().setCookie("https://example.org", "session=1")
        val ringtone = File(app.filesDir, "ringtones/mine.ogg").apply { parentFile!!.mkdirs(); writeText("x") }
        prefs("quickdial").edit().putString("1", "sip:bob").commit()
        prefs(CloudphoneContext.PREFERENCES).edit().putString(CloudphoneContext.OUTGOING_CALL_HANDLING, "app").commit()
        val redirecting = { prefs(CallRedirectionServiceImp.PREFERENCES).getBoolean(CallRedirectionServiceImp.ENABLED, false) }

        ShadowInstance.initialized = false
        // The cast is needed because prepareForPlatformReset is called on the implementation and
        // not through the service interface.
        val impl = necromancer as CloudNecromancerImpl
        impl.prepareForPlatformReset(ResetMode.Logout)
        assertEquals(0, shadowOf(notifications).size())
        assertNull(CookieManager.getInstance().getCookie("https://example.org"))
        assertFalse(ringtone.exists())
        assertTrue(prefs("quickdial").all.isEmpty())
        // with the core down the outgoing call handling stays, and redirection follows it
        assertEquals("app", CloudphoneContext.instance().outgoingCallHandling)
        assertTrue(redirecting())

        // With initialized true, the outgoing call handling is cleared, and redirection is turned
        // off along with it.
        ShadowInstance.initialized = true
        impl.prepareForPlatformReset(ResetMode.Logout)
        assertNull(CloudphoneContext.instance().outgoingCallHandling)
        assertFalse(redirecting())
    }

    @Test
    fun backupReportsItsResultUnlessDisposed() {
        storeState()
        val results = mutableListOf<Boolean>()
        necromancer.backupCurrentUser { results += it }
        // Disposing the second backup at once keeps its callback from running, so a single true
        // arrives.
        necromancer.backupCurrentUser { results += it }.dispose()
        // Idling the main looper lets pending main-thread work finish before the results are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true), results)
    }
}
