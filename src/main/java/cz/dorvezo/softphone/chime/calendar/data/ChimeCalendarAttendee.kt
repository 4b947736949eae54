package cz.dorvezo.softphone.chime.calendar.data

import android.os.Parcel
import android.os.Parcelable

import cz.dorvezo.ali.JNI

/**
 * POSO class represents a basic information about attendee in a meeting. JNI annotations provide
 * values needed for mapping between Java code and C++ implementations on native side.
 * */
data class ChimeCalendarAttendee @JNI constructor(
        @JNI
        private val eventId: String,

        @JNI
        private val name: String,

        @JNI
        val email: String,
) : Parcelable {

    /**
     * Strings are written in this order and read back in the same order by createFromParcel below.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.let {
            it.writeString(eventId)
            it.writeString(name)
            it.writeString(email)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Companion named CREATOR supplies the static CREATOR field Parcelable requires; each read
     * uses !!, so a null string throws.
     */
    companion object CREATOR : Parcelable.Creator<ChimeCalendarAttendee> {
        override fun createFromParcel(parcel: Parcel): ChimeCalendarAttendee {
            return ChimeCalendarAttendee(
                    eventId = parcel.readString()!!,
                    name = parcel.readString()!!,
                    email = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ChimeCalendarAttendee?> = arrayOfNulls(size)
    }
}
