/*
 * Holds a paged list of meeting rooms and fills it from ChimeMeetingHandler. The first page comes
 * from fetchMeetings and later pages come from listMeetings with the next page number. Each
 * successful response is appended and updates pageInfo and hasMore, and a failure goes to every
 * MeetingsListener as onError. Local add, update and remove calls edit the same list through
 * mutate.
 */
package cz.dorvezo.softphone.chime.mvxview

import androidx.lifecycle.LiveData
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import livedata.MutatingLiveData

class ChimeMeetingsFragmentPresenter : BaseObservablePresenterMvx<ChimeMeetingsFragmentPresenter.MeetingsListener>() {
    interface MeetingsListener {
        fun onError(message: String)
    }

    private val meetings = MutatingLiveData(mutableListOf<ChimeMeetingRoom>())
    private var pageInfo: PageInfo? = null
    private var hasMore = true
    private val meetingHandler = ChimeMeetingHandler.instance

    fun getMeetings(): LiveData<MutableList<ChimeMeetingRoom>> = meetings

    fun getMeetingRoom(position: Int) = meetings.value!![position]

    fun hasMorePages() = hasMore

    fun loadMeetings() {
        // An empty list is the only trigger for a fetch, so a list that already holds rooms is
        // kept.
        if (meetings.value?.isEmpty() == true) {
            meetingHandler.fetchMeetings(::onGetMeetingsResponse)
        }
    }

    fun loadNextPage() {
        // A page must have loaded first, because pageInfo is null until then.
        meetingHandler.listMeetings(pageInfo!!.number + 1, ::onGetMeetingsResponse)
    }

    fun reset() {
        hasMore = true
        pageInfo = null
        // The list is cleared directly rather than through mutate, and the empty list lets
        // loadMeetings fetch the first page again.
        meetings.value?.clear()

        loadMeetings()
    }

    fun updateMeetingRoom(meetingRoom: ChimeMeetingRoom) {
        meetings.mutate {
            replaceRoom(meetingRoom, it)
        }
    }

    fun addMeetingRoom(meetingRoom: ChimeMeetingRoom) {
        meetings.mutate {
            appendRoom(meetingRoom, it)
        }
    }

    fun removeMeetingRoom(id: Long) {
        meetings.mutate {
            removeRoomsById(id, it)
        }
    }

    private fun onGetMeetingsResponse(
        rooms: Array<ChimeMeetingRoom>,
        personalRoom: ChimeMeetingRoom?,
        pageInfo: PageInfo,
        info: StatusInfo
    ) {
        if (info.success) {
            meetings.mutate {
                updateRoomList(personalRoom, rooms, pageInfo, it)
            }
        } else {
            listeners.forEach { it.onError(info.message) }
        }
    }

    private fun updateRoomList(
        personalRoom: ChimeMeetingRoom?,
        rooms: Array<ChimeMeetingRoom>,
        pageInfo: PageInfo,
        list: MutableList<ChimeMeetingRoom>
    ) {
        // The personal room goes ahead of the page's rooms only when its id is positive. Rooms
        // flagged personal are dropped from the array, so it comes only from this parameter.
        if (personalRoom != null && personalRoom.id > 0)
            list += personalRoom

        list += rooms.filter { !it.personal }
        this.pageInfo = pageInfo
        // Page numbers count from zero: with totalPages 3, number 1 leaves hasMore true and number
        // 2 sets it false.
        pageInfo?.let { hasMore = it.number < it.totalPages - 1 }
    }

    private fun removeRoomsById(id: Long, list: MutableList<ChimeMeetingRoom>) {
        // Matches are copied first, so removing from list does not change the list being iterated.
        list.filter { it.id == id }.forEach {
            list.remove(it)
        }
    }

    private fun appendRoom(meetingRoom: ChimeMeetingRoom, list: MutableList<ChimeMeetingRoom>) {
        // An empty list means nothing has loaded yet, and appending here would make loadMeetings
        // skip its fetch.
        if (list.isNotEmpty()) {
            list += meetingRoom
        }
    }

    private fun replaceRoom(meetingRoom: ChimeMeetingRoom, list: MutableList<ChimeMeetingRoom>) {
        // Every entry with the same id is replaced, and with no match the list stays unchanged.
        for (i in list.indices) {
            if (list[i].id == meetingRoom.id) {
                list[i] = meetingRoom
            }
        }
    }
}
