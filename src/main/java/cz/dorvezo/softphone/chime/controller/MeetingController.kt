package cz.dorvezo.softphone.chime.controller

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom

/**
 * The one running meeting, shared by the meeting screen and the meetings tabs (the meeting-screen
 * issue fills in the session).
 */
class MeetingController private constructor() {
    private val room = MutableLiveData<ChimeMeetingRoom>()

    /** The room of the running meeting, as its latest change left it. */
    val meetingRoom: LiveData<ChimeMeetingRoom>
        get() = room

    companion object {
        private val controller by lazy { MeetingController() }

        @JvmStatic
        fun getInstance(): MeetingController = controller
    }
}
