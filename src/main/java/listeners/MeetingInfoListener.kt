package listeners

/** The meeting info panel asks its screen to close it (true when it was open) and to share the room. */
interface MeetingInfoListener {
    fun onCancelClicked(): Boolean
    fun shareMeetingRoom()
}
