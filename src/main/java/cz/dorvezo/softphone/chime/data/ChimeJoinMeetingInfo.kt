/*
 * Packs a joined meeting's ids, media region, placement info and attendee info into one Parcel and
 * rebuilds it. The two child objects' own parcel formats are nested inline rather than written as
 * separate parcelables.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI

/**
 * A structure holding information about a joined Chime meeting.
 */
class ChimeJoinMeetingInfo @JNI constructor(
    val chimeMeetingId: ChimeMeetingId,
    val externalMeetingId: Long,
    val mediaRegion: String,
    val mediaPlacementInfo: ChimeMediaPlacementInfo,
    val attendeeInfo: ChimeAttendeeInfo
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(chimeMeetingId)
        out.writeLong(externalMeetingId)
        out.writeString(mediaRegion)
        // The children are written inline with no type marker or length, so createFromParcel must
        // call the matching CREATOR at exactly this position in the sequence.
        mediaPlacementInfo.writeToParcel(out, flags)
        attendeeInfo.writeToParcel(out, flags)
    }

    companion object CREATOR : Parcelable.Creator<ChimeJoinMeetingInfo> {
        override fun createFromParcel(parcel: Parcel): ChimeJoinMeetingInfo {
            // A null string read from the parcel fails its !! and throws, so no partially filled
            // object is ever built.
            return ChimeJoinMeetingInfo(
                chimeMeetingId = parcel.readString()!!,
                externalMeetingId = parcel.readLong(),
                mediaRegion = parcel.readString()!!,
                mediaPlacementInfo = ChimeMediaPlacementInfo.CREATOR.createFromParcel(parcel),
                attendeeInfo = ChimeAttendeeInfo.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<ChimeJoinMeetingInfo?> {
            return arrayOfNulls(size)
        }
    }
}
