/*
 * Accumulates the user's meeting join attempts page by page from ChimeMeetingHandler. All methods
 * share three pieces of state: the merged list, the last PageInfo and a has-more flag. refresh
 * fetches the first page only while the list is empty, and otherwise replays the cached list to
 * listeners. loadNextPage asks for the page after the last one received, so it needs an earlier
 * successful response that carried a PageInfo. reset clears all state and refreshes.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler

class ChimeHistoryFragmentPresenter : BaseObservablePresenterMvx<ChimeHistoryFragmentPresenter.Listener>() {

    private var pageInfo: PageInfo? = null
    private val attempts = mutableListOf<ChimeMeetingAttempt>()
    private var hasMorePages = true
    private val meetingHandler = ChimeMeetingHandler.instance

    interface Listener {
        fun showError(message: String)
        fun onHistoryLoaded(attempts: Collection<ChimeMeetingAttempt>, hasMore: Boolean)
    }

    private fun onGetHistoryResponse(
        joinAttempts: Array<ChimeMeetingAttempt>,
        pageInfo: PageInfo?,
        statusInfo: StatusInfo
    ) {
        if (statusInfo.success) {
            attempts.addAll(joinAttempts)
            this.pageInfo = pageInfo
            // Page numbers are treated as zero-based: page 0 of 3 leaves more pages, while page 2
            // of 3 does not. A null PageInfo keeps the previous flag value.
            pageInfo?.let { info ->
                hasMorePages = info.number < info.totalPages - 1
            }
            for (listener in listeners) {
                listener.onHistoryLoaded(attempts, hasMorePages)
            }
        } else {
            for (listener in listeners) {
                listener.showError(statusInfo.message)
            }
        }
    }

    fun getAttempts(): Collection<ChimeMeetingAttempt> {
        // Returns the live internal list itself, so later pages added to it show up through this
        // reference.
        return attempts
    }

    fun getHasMore(): Boolean {
        return hasMorePages
    }

    fun refresh() {
        if (attempts.isEmpty()) {
            meetingHandler.fetchJoinAttempts(function = ::onGetHistoryResponse)
        } else {
            for (listener in listeners) {
                listener.onHistoryLoaded(getAttempts(), hasMorePages)
            }
        }
    }

    fun loadNextPage() {
        meetingHandler.fetchJoinAttempts(pageInfo!!.number + 1, ::onGetHistoryResponse)
    }

    fun reset() {
        hasMorePages = true
        pageInfo = null
        attempts.clear()
        refresh()
    }
}
