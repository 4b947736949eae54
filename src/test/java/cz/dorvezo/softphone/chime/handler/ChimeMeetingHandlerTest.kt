/*
 * Tests updateMeetingWithRetry: a stale version makes it reload the room and repeat the change,
 * while any other failure reaches the error callback unchanged. update() records whichever
 * callback fires after the main looper is drained.
 */
package cz.dorvezo.softphone.chime.handler

import android.os.Looper
import cz.dorvezo.ali.Json
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChimeMeetingHandlerTest {
    private val handler = ChimeMeetingHandler.instance
    private var updated: ChimeMeetingRoom? = null
    private var error: StatusInfo? = null

    /**
     * The -1 is passed as it stands; the test expects exactly one of error and updated to be set.
     */
    private fun update(meetingId: Long, version: Long) {
        handler.updateMeetingWithRetry(meetingId, arrayOf(FieldChange("name", Json("Team daily"))), version, -1, { error = it }) { updated = it }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun staleVersionReloadsTheRoomAndRetries() {
        // Version 1 is stale, so the retry runs; the result has version 3, and a fresh fetch shows
        // the stored name changed as well.
        update(1000000002, 1)
        assertNull(error)
        assertEquals("Team daily", updated!!.name)
        assertEquals(3L, updated!!.version)
        var stored: ChimeMeetingRoom? = null
        handler.fetchMeeting(1000000002) { room, _ -> stored = room }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Team daily", stored!!.name)
    }

    @Test
    fun otherFailuresReportTheOriginalErrorWithoutRetry() {
        // Meeting 42 does not exist, so its 404 is reported and nothing is updated.
        update(42, 1)
        assertNull(updated)
        assertEquals("404", error!!.errorCode)
    }
}
