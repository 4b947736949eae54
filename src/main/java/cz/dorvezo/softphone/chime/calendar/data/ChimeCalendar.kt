/*
 * Holds one calendar's id, name and owner account, and moves it through a Parcel by writing and
 * reading the three strings in the same order.
 */
package cz.dorvezo.softphone.chime.calendar.data

import android.os.Parcel
import android.os.Parcelable

import cz.dorvezo.ali.JNI

/**
 * POSO class represents a single calendar. JNI annotations provide values needed for mapping between
 * Java code and C++ implementations on native side.
 */
data class ChimeCalendar @JNI constructor(
    @JNI
    var id: String,

    @JNI
    var name: String?,

    @JNI
    var ownerAccount: String?
) : Parcelable {

    /**
     * This sits outside the constructor, so equals, hashCode and copy ignore it, and it is not
     * parceled: a recreated instance starts back at NONE.
     */
    var calendarType: CalendarType = CalendarType.NONE

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(ownerAccount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ChimeCalendar> {
            override fun createFromParcel(parcel: Parcel): ChimeCalendar {
                // Reads the fields in the order they were written; a null id makes the !! throw.
                return ChimeCalendar(
                    id = parcel.readString()!!,
                    name = parcel.readString(),
                    ownerAccount = parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<ChimeCalendar?> {
                return arrayOfNulls(size)
            }
        }
    }
}
