/*
 * Shows the meeting chat as a full-screen dialog and lets the user send messages. The presenter is
 * built in onCreate over the controller's chat storage, and its messages LiveData is observed once
 * the view exists. Each state is flattened into the shared rows list, where a date string precedes
 * the first message of each day. The inner Adapter reads that list by position. Scrolling or a new
 * state checks whether the top row is visible and, if so, asks the presenter for an older page.
 * The storage's reading flag is true only between onStart and onStop.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import chat.ChatMessagesState
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.mvxview.ChimeConversationFragmentPresenter
import cz.dorvezo.softphone.chime.widget.ChatDateView
import cz.dorvezo.util.ToastUtil
import listeners.ChatListener

/** The meeting's chat: messages by day, older pages when scrolled to the top, and sending. */
class ChimeConversationFragment : DialogFragment(), ChimeConversationFragmentPresenter.Listener {
    /**
     * One shared controller: the fragment sends through it, and both the fragment and the
     * presenter use its chat storage.
     */
    private val controller = MeetingController.getInstance()
    private lateinit var presenter: ChimeConversationFragmentPresenter
    private lateinit var list: RecyclerView
    /**
     * Holds two kinds of element: a String is a date header and a ChimeChatMessage is a message.
     * getItemViewType and onBindViewHolder branch on that type.
     */
    private var rows: List<Any> = emptyList()
    /**
     * Read from the arguments on every use. requireArguments throws when the fragment has no
     * arguments, and getLong gives 0 when the key is absent.
     */
    private val meetingId get() = requireArguments().getLong("meeting_id")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.AppTheme)
        presenter = ChimeConversationFragmentPresenter(this, controller.getChatStorage())
        presenter.registerListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.chime_conversation_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        list = view.findViewById(R.id.chat_messages)
        // stackFromEnd fills the list from the bottom, so a short chat sits next to the input like
        // a conversation.
        list.layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        list.adapter = Adapter()
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Every scroll event re-checks whether an older page should be loaded.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = loadOlder()
        })
        val input: EditText = view.findViewById(R.id.chat_input)
        val send: View = view.findViewById(R.id.chat_send)
        val limit: TextView = view.findViewById(R.id.chat_limit)
        input.doAfterTextChanged {
            // The number of characters past the presenter's limit; 0 means the text fits.
            val over = presenter.countTruncatedChars(it.toString())
            limit.visibility = if (over > 0) View.VISIBLE else View.GONE
            limit.text = getString(R.string.chime_meeting_chat_too_long, over)
            // Sending is allowed only when nothing is over the limit and the text is not blank.
            send.isEnabled = over == 0 && it.toString().isNotBlank()
        }
        // The text-change callback has not run yet for the empty field, so the button starts
        // disabled here.
        send.isEnabled = false
        send.setOnClickListener {
            // Sends the trimmed text, and send errors go to the presenter. The input is cleared
            // right after handing the text off, without waiting for the result.
            controller.sendChatMessage(input.text.toString().trim()) { presenter.onError(it) }
            input.text.clear()
        }
        view.findViewById<View>(R.id.chat_close).setOnClickListener { dismiss() }
        presenter.messages.observe(viewLifecycleOwner) { show(it) }
        // Loads only when the storage is not loaded yet. Otherwise the observer above shows what
        // the storage already holds.
        if (!controller.getChatStorage().loaded) presenter.loadMessages(meetingId)
    }

    override fun onStart() {
        super.onStart()
        // Set while the dialog is started and cleared in onStop.
        controller.getChatStorage().reading = true
    }

    override fun onStop() {
        super.onStop()
        controller.getChatStorage().reading = false
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? ChatListener)?.onDismiss()
    }

    override fun showError(message: String) = ToastUtil.showToastText(message)

    /** Messages with a date row before the first of each day; a page back keeps the rows in view. */
    private fun show(state: ChatMessagesState) {
        // Read before rows is rebuilt, so a prepended page can be offset from the row the user was
        // looking at.
        val shown = (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        var day = ""
        rows = state.messages.flatMap {
            val date = DateUtils.formatDateTime(context, it.createdAt.value, DateUtils.FORMAT_SHOW_DATE)
            // day remembers the last header. For messages dated A, A, B the rows become [A, m1,
            // m2, B, m3].
            if (date != day) listOf(date.also { day = it }, it) else listOf(it)
        }
        list.adapter!!.notifyDataSetChanged()
        // After an older page, the view keeps its place by shifting the old first position by
        // olderAdded. For example, position 2 with olderAdded 10 scrolls to 12. Otherwise, or when
        // no row was visible (-1), it jumps to the last row.
        if (state.olderAdded > 0 && shown >= 0) list.scrollToPosition(shown + state.olderAdded)
        else list.scrollToPosition(rows.size - 1)
        // Posted so the new layout exists before the top row is checked. If the page still shows
        // row 0, another older page is requested.
        list.post { loadOlder() }
    }

    private fun loadOlder() {
        // Requests only while the presenter reports more pages and row 0 is the first visible row.
        if (presenter.hasMore && (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 0) {
            presenter.loadPreviousMessages(meetingId)
        }
    }

    private class Row(view: View) : RecyclerView.ViewHolder(view)

    private inner class Adapter : RecyclerView.Adapter<Row>() {
        /**
         * 0 is a date header and 1 is a message row. onCreateViewHolder relies on these two
         * values.
         */
        override fun getItemViewType(position: Int) = if (rows[position] is String) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Row(
            if (viewType == 0) ChatDateView(parent.context)
            else LayoutInflater.from(parent.context).inflate(R.layout.chat_message_row, parent, false)
        )

        override fun onBindViewHolder(holder: Row, position: Int) {
            when (val row = rows[position]) {
                is String -> (holder.itemView as ChatDateView).setDate(row)
                is ChimeChatMessage -> {
                    // The sender line combines the display name with the message's time of day.
                    holder.itemView.findViewById<TextView>(R.id.chat_message_sender).text = getString(R.string.chime_meeting_chat_sender,
                        row.displayName, DateUtils.formatDateTime(context, row.createdAt.value, DateUtils.FORMAT_SHOW_TIME))
                    holder.itemView.findViewById<TextView>(R.id.chat_message_content).text = row.content
                }
            }
        }

        override fun getItemCount() = rows.size
    }
}
