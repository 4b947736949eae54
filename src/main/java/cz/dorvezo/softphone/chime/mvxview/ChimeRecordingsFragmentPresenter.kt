/*
 * Keeps the recordings loaded so far from ChimeMeetingHandler in a plain list. It reports them to
 * each RecordingsListener together with whether more pages remain. Each successful page is
 * appended and updates pageInfo, and a failure goes to onError.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler

class ChimeRecordingsFragmentPresenter : BaseObservablePresenterMvx<ChimeRecordingsFragmentPresenter.RecordingsListener>() {
    interface RecordingsListener {
        fun onRecordingsLoaded(recordings: Collection<ChimeRecording>, hasMore: Boolean)
        fun onError(message: String)
    }

    private val recordings = mutableListOf<ChimeRecording>()
    /**
     * This returns the same list, not a copy, so listeners see later pages appended to what they
     * were given.
     */
    val recordingCollection: Collection<ChimeRecording>
        get() = recordings

    private var pageInfo: PageInfo? = null
    private var hasMore = true
    private val meetingHandler = ChimeMeetingHandler.instance

    fun hasMorePages() = hasMore

    fun loadRecordings() {
        if (recordings.isEmpty()) {
            meetingHandler.listRecordings(function = ::onGetRecordingsResponse)
        } else {
            listeners.forEach {
                it.onRecordingsLoaded(recordingCollection, hasMore)
            }
        }
    }

    fun loadNextPage() {
        // This is valid only after a first page has loaded, because pageInfo is null before that.
        meetingHandler.listRecordings(pageInfo!!.number + 1, ::onGetRecordingsResponse)
    }

    fun reset() {
        hasMore = true
        pageInfo = null
        recordings.clear()

        loadRecordings()
    }

    private fun onGetRecordingsResponse(
        recordings: Array<ChimeRecording>,
        pageInfo: PageInfo,
        info: StatusInfo
    ) {
        if (info.success) {
            this.recordings.addAll(recordings)
            this.pageInfo = pageInfo
            // Page numbers count from zero: with totalPages 2, page 0 leaves hasMore true and page
            // 1 sets it false.
            pageInfo?.let { hasMore = it.number < it.totalPages - 1 }

            listeners.forEach {
                it.onRecordingsLoaded(recordingCollection, hasMore)
            }
        } else {
            listeners.forEach {
                it.onError(info.message)
            }
        }
    }
}
