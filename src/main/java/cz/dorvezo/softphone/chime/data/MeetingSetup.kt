/*
 * Carries the join answer, the room and the attendees present at joining to the meeting screen
 * through a Parcel. writeToParcel writes the three parts in a fixed order and CREATOR reads them
 * back in that same order, so the two must change together.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable

/** What the meeting screen starts from: the join answer, the room and the attendees present at joining. */
class MeetingSetup(
    val joinInfo: ChimeJoinMeetingInfo,
    private val room: ChimeMeetingRoom,
    val attendees: Array<ChimeMeetingAttendee>
) : Parcelable {
    fun getRoom(): ChimeMeetingRoom = room

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        joinInfo.writeToParcel(out, flags)
        room.writeToParcel(out, flags)
        out.writeTypedArray(attendees, flags)
    }

    companion object CREATOR : Parcelable.Creator<MeetingSetup> {
        override fun createFromParcel(parcel: Parcel) = MeetingSetup(
            ChimeJoinMeetingInfo.CREATOR.createFromParcel(parcel),
            ChimeMeetingRoom.CREATOR.createFromParcel(parcel),
            parcel.createTypedArray(ChimeMeetingAttendee.CREATOR)!!.requireNoNulls()
        )

        override fun newArray(size: Int): Array<MeetingSetup?> = arrayOfNulls(size)
    }
}
