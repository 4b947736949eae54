/*
 * Describes one moderator of a meeting by account id, display name and cloud username, and copies
 * these three strings through a Parcel in a fixed order.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI

/**
 * A structure holding information about a specific moderator of a meeting.
 */
class ChimeMeetingModerator @JNI constructor(
    @field:JNI
    val id: AccountId,
    @field:JNI
    val displayName: String,
    @field:JNI
    val cloudUsername: String
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(displayName)
        out.writeString(cloudUsername)
    }

    companion object CREATOR : Parcelable.Creator<ChimeMeetingModerator> {
        /**
         * Reads the strings in the order writeToParcel wrote them. A null from the parcel throws
         * at the !! rather than building a moderator with missing data.
         */
        override fun createFromParcel(parcel: Parcel): ChimeMeetingModerator =
            ChimeMeetingModerator(
                id = parcel.readString()!!,
                displayName = parcel.readString()!!,
                cloudUsername = parcel.readString()!!
            )

        override fun newArray(size: Int): Array<ChimeMeetingModerator?> =
            arrayOfNulls(size)
    }
}
