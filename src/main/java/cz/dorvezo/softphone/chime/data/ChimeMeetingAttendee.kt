/*
 * Packs a joined attendee's id, external user id and display name into a Parcel as three strings
 * and restores them in the same order via CREATOR.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI

/**
 * A structure holding information about a joined attendee.
 */
class ChimeMeetingAttendee @JNI constructor(
    val attendeeId: AttendeeId,
    val externalUserId: ChimeAttendeeExternalUserId,
    val displayName: String
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The write order defines the format: attendeeId, then externalUserId, then displayName.
        out.writeString(attendeeId)
        out.writeString(externalUserId)
        out.writeString(displayName)
    }

    companion object CREATOR : Parcelable.Creator<ChimeMeetingAttendee> {
        override fun createFromParcel(parcel: Parcel): ChimeMeetingAttendee {
            return ChimeMeetingAttendee(
                attendeeId = parcel.readString()!!,
                externalUserId = parcel.readString()!!,
                displayName = parcel.readString()!!
            )
        }

        /**
         * Android uses this to allocate typed arrays of this class, and every slot starts as null.
         */
        override fun newArray(size: Int): Array<ChimeMeetingAttendee?> {
            return arrayOfNulls(size)
        }
    }
}
