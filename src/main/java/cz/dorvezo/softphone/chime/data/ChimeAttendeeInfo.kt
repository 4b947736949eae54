/*
 * Carries an attendee's id, external user id and join token between Android components by writing
 * them to a Parcel and reading them back in the same order through CREATOR.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI

/**
 * A structure holding information about the generated chime attendee.
 */
class ChimeAttendeeInfo @JNI constructor (
    val attendeeId: AttendeeId,
    val externalUserId: UserId,
    val joinToken: String
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The write order here is the parcel format, and createFromParcel must read the three
        // strings in exactly this sequence.
        out.writeString(attendeeId)
        out.writeString(externalUserId)
        out.writeString(joinToken)
    }

    companion object CREATOR : Parcelable.Creator<ChimeAttendeeInfo> {
        override fun createFromParcel(parcel: Parcel): ChimeAttendeeInfo {
            return ChimeAttendeeInfo(
                attendeeId = parcel.readString()!!,
                externalUserId = parcel.readString()!!,
                joinToken = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ChimeAttendeeInfo?> {
            return arrayOfNulls(size)
        }
    }
}
