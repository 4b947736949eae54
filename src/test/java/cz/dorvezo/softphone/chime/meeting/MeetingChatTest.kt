/*
 * Tests the meeting chat: paging of stored messages, sending, the length limit and the unread
 * count. Messages are saved in the backend before joining, the chat is opened from the more menu,
 * and its storage is read from the controller. storage is a getter, so it is read anew at each use
 * rather than captured when the test object is built.
 */
package cz.dorvezo.softphone.chime.meeting

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.DataMessage
import com.amazonaws.services.chime.sdk.meetings.audiovideo.MediaServer
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.MeetingActivity
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.fragment.ChimeConversationFragment
import cz.dorvezo.softphone.chime.meeting.MeetingTestSupport.handler
import cz.dorvezo.softphone.chime.meeting.MeetingTestSupport.idle
import cz.dorvezo.softphone.chime.meeting.MeetingTestSupport.join
import cz.dorvezo.softphone.chime.meeting.MeetingTestSupport.menu
import cz.dorvezo.softphone.chime.meeting.MeetingTestSupport.open
import cz.dorvezo.stubs.meetings.ShadowChimeMeetingHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeetingChatTest {
    private val controller = MeetingController.getInstance()
    private val storage get() = controller.getChatStorage()
    /**
     * Message contents of the current list, oldest first as the assertions expect.
     */
    private fun contents() = storage.messages.value!!.messages.map { it.content }

    @Before
    fun freshBackend() = ShadowChimeMeetingHandler.reset()

    @After
    fun leave() = controller.stopMeeting()

    private fun MeetingActivity.chat(): View {
        menu(R.id.meeting_menu_chat)
        // The chat fragment is found by its tag once the menu item has shown it.
        return (supportFragmentManager.findFragmentByTag("ChimeConversationFragment") as ChimeConversationFragment).requireView()
    }

    @Test
    fun chatLoadsNewestPagePagesBackSendsAndLimitsLength() {
        repeat(25) { handler.saveMessage(1000000001, "earlier $it") { _, status -> check(status.success) } }
        idle()
        val chat = open(join(1000000001)).get().chat()
        // Of 25 stored messages only the newest page of ten is loaded: earlier 15 to 24.
        assertEquals((15..24).map { "earlier $it" }, contents())

        val list = chat.findViewById<RecyclerView>(R.id.chat_messages)
        // Each scroll to the top loads the page before: first ten more, then the last five, after
        // which hasMore is false.
        list.scrollToPosition(0)
        idle()
        assertEquals((5..24).map { "earlier $it" }, contents())
        list.scrollToPosition(0)
        idle()
        assertEquals((0..24).map { "earlier $it" }, contents())
        assertFalse(storage.hasMore)

        val input = chat.findViewById<EditText>(R.id.chat_input)
        input.setText("Hello all")
        chat.findViewById<View>(R.id.chat_send).performClick()
        idle()
        // The sent message is appended with the user's own name, and the input is cleared.
        assertEquals("Hello all", storage.messages.value!!.messages.last().content)
        assertEquals("Ann Novak", storage.messages.value!!.messages.last().displayName)
        assertEquals("", input.text.toString())

        // 1600 one-byte characters are 64 over, so the limit is 1536 bytes; the send button is
        // disabled while over.
        input.setText("a".repeat(1600))
        assertEquals("64 characters too many", chat.findViewById<TextView>(R.id.chat_limit).text.toString())
        assertFalse(chat.findViewById<View>(R.id.chat_send).isEnabled)
        // the cut falls inside the last character's two bytes: that character does not fit
        input.setText("a".repeat(1535) + "é")
        assertEquals("1 characters too many", chat.findViewById<TextView>(R.id.chat_limit).text.toString())
        assertFalse(chat.findViewById<View>(R.id.chat_send).isEnabled)
    }

    @Test
    fun messagesFromOthersCountAsUnreadUntilChatOpens() {
        repeat(12) { handler.saveMessage(1000000001, "earlier $it") { _, status -> check(status.success) } }
        val setup = join(1000000001)
        val activity = open(setup).get()
        // A chat message from Eva is delivered through MediaServer on the chat topic; it is not
        // the user's own, so it counts as unread.
        val message = JSONObject().put("id", "m-eva").put("sender", "acc-eva").put("name", "Eva Dvorak")
            .put("content", "Hi Ann").put("at", System.currentTimeMillis()).toString()
        MediaServer.deliver(setup.joinInfo.chimeMeetingId, DataMessage(System.currentTimeMillis(), "chat", message, "attendee-eva", "eva"))
        idle()
        assertEquals(1, storage.getUnreadCount())
        assertEquals("1 unread message", activity.findViewById<TextView>(R.id.meeting_unread).text.toString())

        // Opening the chat sets the unread count to zero and hides the badge.
        val chat = activity.chat()
        assertEquals(0, storage.getUnreadCount())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.meeting_unread).visibility)
        // the newest page comes with the message that arrived first, and scrolling up pages back
        assertEquals((2..11).map { "earlier $it" } + "Hi Ann", contents())
        // One scroll up fetches the two remaining stored messages and places them first.
        chat.findViewById<RecyclerView>(R.id.chat_messages).scrollToPosition(0)
        idle()
        assertEquals((0..11).map { "earlier $it" } + "Hi Ann", contents())
    }
}
