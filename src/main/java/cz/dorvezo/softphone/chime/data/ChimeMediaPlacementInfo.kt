/*
 * Holds a meeting's media, signaling and screen-sharing endpoint strings and sends all seven
 * through a Parcel. The three screen fields are private but are still written and read back, so
 * nothing is lost in transit.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI

/**
 * A structure holding satellite information for a Chime meeting.
 */
class ChimeMediaPlacementInfo @JNI constructor(
    val audioHostUrl: String,
    val audioFallbackUrl: String,
    private val screenDataUrl: String,
    private val screenSharingUrl: String,
    private val screenViewingUrl: String,
    val signalingUrl: String,
    val turnControlUrl: String
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The seven strings are written in declaration order, and createFromParcel reads them back
        // in that same order. Reordering either side shifts every later value into the wrong
        // field.
        out.writeString(audioHostUrl)
        out.writeString(audioFallbackUrl)
        out.writeString(screenDataUrl)
        out.writeString(screenSharingUrl)
        out.writeString(screenViewingUrl)
        out.writeString(signalingUrl)
        out.writeString(turnControlUrl)
    }

    companion object CREATOR : Parcelable.Creator<ChimeMediaPlacementInfo> {
        override fun createFromParcel(parcel: Parcel): ChimeMediaPlacementInfo {
            // Any missing string fails its !! and throws instead of leaving a field empty.
            return ChimeMediaPlacementInfo(
                audioHostUrl = parcel.readString()!!,
                audioFallbackUrl = parcel.readString()!!,
                screenDataUrl = parcel.readString()!!,
                screenSharingUrl = parcel.readString()!!,
                screenViewingUrl = parcel.readString()!!,
                signalingUrl = parcel.readString()!!,
                turnControlUrl = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ChimeMediaPlacementInfo?> {
            return arrayOfNulls(size)
        }
    }
}
