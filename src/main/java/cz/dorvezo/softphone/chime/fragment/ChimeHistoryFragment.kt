/*
 * Lists the account's meeting attempts. The presenter delivers pages through onHistoryLoaded,
 * which turns each attempt into a title and detail pair for ChimeRowsAdapter. The adapter calls
 * loadNextPage when its last row shows. The fragment is registered as listener from onViewCreated
 * to onDestroyView.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.mvxview.ChimeHistoryFragmentPresenter
import cz.dorvezo.util.ToastUtil

/** The history tab: the meetings this account tried to join, newest first, page by page. */
class ChimeHistoryFragment : Fragment(R.layout.chime_history_fragment), ChimeHistoryFragmentPresenter.Listener {
    private val presenter = ChimeHistoryFragmentPresenter()
    private var adapter: ChimeRowsAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = ChimeRowsAdapter(view.findViewById(R.id.chime_history_list), presenter::loadNextPage)
        presenter.registerListener(this)
        // Starts the history again from its first page for each new view.
        presenter.reset()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.unregisterListener(this)
        // Dropped so a page arriving after the view is gone updates nothing.
        adapter = null
    }

    override fun onHistoryLoaded(attempts: Collection<ChimeMeetingAttempt>, hasMore: Boolean) {
        val rows = attempts.map {
            // The title is the meeting name. The detail holds the meeting id and the attempt's
            // date and time.
            it.meetingName to getString(R.string.chime_history_row_detail, it.meetingId,
                DateUtils.formatDateTime(context, it.createdAt.value, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME))
        }
        adapter?.show(rows, hasMore)
    }

    override fun showError(message: String) = ToastUtil.showToastText(message)
}
