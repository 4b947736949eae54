/*
 * Backs a chat conversation screen. Message history lives in the injected ChatMessageStorage,
 * which the presenter exposes as LiveData and counters, while fetches go through the shared
 * ChimeMeetingHandler instance. Each fetch passes the storage's current pageStart and hands the
 * response straight back to storage.onGetMessagesResponse, so the storage alone tracks paging.
 * Failures are sent to every registered listener through showError. countTruncatedChars stands
 * apart from this flow and measures how much of a draft exceeds the encoded size limit.
 */
package cz.dorvezo.softphone.chime.mvxview

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler

import chat.ChatMessageStorage
import chat.ChatMessagesState

class ChimeConversationFragmentPresenter(
    lifecycleOwner: LifecycleOwner,
    private val storage: ChatMessageStorage
) : BaseObservablePresenterMvx<ChimeConversationFragmentPresenter.Listener>(lifecycleOwner) {

    interface Listener {
        fun showError(message: String)
    }

    private val meetingHandler = ChimeMeetingHandler.instance
    private val maxBytes = 1536 // maximum encoded message size in bytes

    // Returns how many characters of the input do not fit into maxBytes
    fun countTruncatedChars(
        input: String
    ): Int {
        // Example: 1535 ASCII characters followed by 'é' encode to 1537 bytes. The copy keeps 1536
        // bytes, the decoder drops the lone first byte of 'é', and 1536 - 1535 gives 1. Counts are
        // in UTF-16 units, so a surrogate pair that is cut off counts as 2.
        val encoded = input.toByteArray(charset = Charsets.UTF_8)
        var count = 0
        if (encoded.size > maxBytes) {
            val truncated = encoded.copyOf(maxBytes)
            // A character cut in two at the end is dropped, so it counts as not fitting.
            val decoded = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.IGNORE)
                .decode(ByteBuffer.wrap(truncated)).toString()
            count = input.length - decoded.length

        }
        return count
    }

    fun reset() = storage.reset()

    val messages: LiveData<ChatMessagesState>
        get() = storage.messages

    val count: Int
        get() = storage.count

    val hasMore: Boolean
        get() = storage.hasMore

    fun loadPreviousMessages(meetingId: Long) {
        // Loads only when storage.canLoad(10) allows it; loadMessages below has no such guard.
        if (storage.canLoad(10)) {
            meetingHandler.fetchNextChatMessages(
                meetingId,
                storage.pageStart,
                { messages, pageStart, pageEnd, hasMore ->
                    storage.onGetMessagesResponse(messages, pageStart, pageEnd, hasMore)
                },
                { response -> onError(response) }
            )
        }
    }

    fun loadMessages(meetingId: Long) {
        meetingHandler.fetchNextChatMessages(
            meetingId,
            storage.pageStart,
            { messages, pageStart, pageEnd, hasMore ->
                storage.onGetMessagesResponse(messages, pageStart, pageEnd, hasMore)
            },
            { response -> onError(response) }
        )
    }

    fun onError(response: StatusInfo) {
        for (listener in listeners) {
            listener.showError(response.message)
        }
    }
}
