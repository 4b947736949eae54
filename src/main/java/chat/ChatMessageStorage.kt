package chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.dorvezo.softphone.chime.data.ChimeChatMessage

/** The running meeting's chat: pages loaded from the backend, messages sent and received, unread count. */
class ChatMessageStorage {
    private val state = MutableLiveData(ChatMessagesState(emptyList()))
    private val unread = MutableLiveData(0)
    /** Where the next older page ends ("" = from the newest message). */
    var pageStart = ""
        private set
    var hasMore = true
        private set
    /**
     * True once the newest page came from the backend (messages may have arrived before it): any
     * page leaves either an older page to load or none.
     */
    val loaded: Boolean
        get() = pageStart.isNotEmpty() || !hasMore
    /** True while the chat is on screen: received messages are read at once. */
    var reading = false
        set(value) {
            field = value
            if (value) unread.value = 0
        }

    val messages: LiveData<ChatMessagesState>
        get() = state

    val count: Int
        get() = state.value!!.messages.size

    fun getOnUnreadCount(): LiveData<Int> = unread

    fun getUnreadCount(): Int = unread.value!!

    /** An older page is asked for only while there is one and a full page is already shown. */
    fun canLoad(pageSize: Int): Boolean = hasMore && count >= pageSize

    fun onGetMessagesResponse(page: Array<ChimeChatMessage>, pageStart: String, notBefore: String, firstTime: Boolean) {
        this.pageStart = pageStart
        hasMore = pageStart.isNotEmpty()
        val known = state.value!!.messages
        val older = page.filter { message -> known.none { it.id == message.id } }
        state.value = ChatMessagesState(older + known, older.size)
    }

    /** A message sent by this user or received from another attendee. */
    fun add(message: ChimeChatMessage, received: Boolean) {
        val known = state.value!!.messages
        if (known.any { it.id == message.id }) return
        state.value = ChatMessagesState(known + message)
        if (received && !reading) unread.value = unread.value!! + 1
    }

    fun reset() {
        pageStart = ""
        hasMore = true
        reading = false
        unread.value = 0
        state.value = ChatMessagesState(emptyList())
    }
}
