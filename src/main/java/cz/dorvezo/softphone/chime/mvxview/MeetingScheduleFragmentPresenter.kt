/*
 * Pages through meeting rooms from the shared meeting handler, appending each successful page to a
 * single LiveData list and reporting failures to registered ErrorListeners. Page position lives in
 * currentPage and hasMore, and only a successful response advances them.
 */
package cz.dorvezo.softphone.chime.mvxview

import androidx.lifecycle.LiveData
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import livedata.UpdatableLiveData

class MeetingScheduleFragmentPresenter :
    BaseObservablePresenterMvx<MeetingScheduleFragmentPresenter.ErrorListener>() {


    interface ErrorListener {
        fun onError(message: String)
    }


    private val meetingHandler = ChimeMeetingHandler.instance


    private var hasMore = true
    /**
     * Starts at -1 so the first loadNextPage asks for page 0.
     */
    private var currentPage = -1L


    private val rooms: UpdatableLiveData<MutableList<ChimeMeetingRoom>> = UpdatableLiveData(ArrayList())

    private fun onFetchRoomsResponse(
        rooms: Array<ChimeMeetingRoom>,
        myPersonalRoom: ChimeMeetingRoom?,
        page: PageInfo,
        info: StatusInfo
    ) {
        if (info.success) {
            this.rooms.update { addRooms(rooms, it) }

            currentPage = page.number

            // Page numbers are zero-based here: with totalPages 3, page 2 gives 2 < 2, so hasMore
            // becomes false.
            hasMore = page.number < page.totalPages - 1
        } else {
            listeners.forEach { it.onError(info.message) }
        }
    }


    private fun addRooms(rooms: Array<ChimeMeetingRoom>, list: MutableList<ChimeMeetingRoom>) {
        list.addAll(rooms)
    }

    fun loadNextPage() {
        // There is no hasMore check here, and after a failure the same page is requested again.
        meetingHandler.listMeetings(currentPage + 1, ::onFetchRoomsResponse)
    }

    val hasMorePages: Boolean get() = hasMore

    @Suppress("UNCHECKED_CAST")
    fun getRooms(): LiveData<List<ChimeMeetingRoom>> = rooms as LiveData<List<ChimeMeetingRoom>>


}
