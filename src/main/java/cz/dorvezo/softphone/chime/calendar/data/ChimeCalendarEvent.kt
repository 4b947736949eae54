/*
 * Models a calendar event and derives meeting details from its description: a URL matching
 * URL_PATTERN, the ten-digit id inside it, and whether the meeting is live now. Every helper
 * builds on getMeetingUrl, which rescans the description on each call. Parceling writes the scalar
 * fields, then a presence flag, a count and each attendee, and CREATOR reads them back in that
 * order.
 */
package cz.dorvezo.softphone.chime.calendar.data

import android.os.Parcel
import android.os.Parcelable

import cz.dorvezo.ali.JNI

import java.util.Calendar
import java.util.Date

/**
 * POSO class represents basic information about calendar event. JNI annotations provide values needed
 * for mapping between Java code and C++ implementations on native side.
 * */
data class ChimeCalendarEvent @JNI constructor(
        @JNI
        var id: String = "",

        @JNI
        var calendarId: String = "",

        @JNI
        val ownerAccount: String = "",

        @JNI
        val title: String?,

        @JNI
        val description: String?,

        @JNI
        val eventStartDate: Date,

        @JNI
        val eventEndDate: Date,

        @JNI
        var attendees: MutableList<ChimeCalendarAttendee>? = null
) : Parcelable {

    /**
     * description.toString() turns null into the text "null", which never matches, so the result
     * is empty.
     */
    fun getMeetingUrl(): String = URL_PATTERN.find(description.toString())?.value.orEmpty()

    fun getIdValue(): String = if (description.isNullOrEmpty()) {
        ""
    } else {
        // Takes everything after the first "Id:"; with no such marker, substringAfter returns the
        // whole description, trimmed.
        description.substringAfter("Id:").trim()
    }

    /**
     * Returns null when there is no URL; otherwise it returns the first run of ten digits inside
     * that URL.
     */
    fun getIdFromDescription() = getMeetingUrl().takeIf {
        hasMeetingUrl()
    }?.let { url ->
        ID_PATTERN.find(url)?.value
    }

    fun hasMeetingUrl(): Boolean = getMeetingUrl().isNotEmpty()

    /**
     * The bounds are strict: an event is not happening at exactly its start or end instant, and
     * events without a meeting URL never count.
     */
    fun isHappeningNow(): Boolean = if (hasMeetingUrl()) {
        Calendar.getInstance().time.let {
            it.after(eventStartDate) && it.before(eventEndDate)
        }
    } else false

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.let {
            it.writeString(id)
            it.writeString(calendarId)
            it.writeString(ownerAccount)
            it.writeString(title)
            it.writeString(description)
            it.writeSerializable(eventStartDate)
            it.writeSerializable(eventEndDate)

            // Flag 0 marks a null list so the reader can tell it apart from an empty list, which
            // writes 1 and then size 0.
            if (attendees == null) {
                it.writeInt(0)
            } else {
                it.writeInt(1)
                it.writeInt(attendees!!.size)

                attendees?.forEach { attendee ->
                    attendee.writeToParcel(it, flags)
                }
            }
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        private val ID_PATTERN = Regex("[0-9]{10}")
        /**
         * Embeds ID_PATTERN's text, so a matched URL ends with ten digits right after
         * "-meet.example/"; the greedy .* spans any host prefix.
         */
        private val URL_PATTERN = Regex("https://.*-meet\\.example/$ID_PATTERN")

        @JvmField
        val CREATOR = object : Parcelable.Creator<ChimeCalendarEvent> {
            override fun createFromParcel(parcel: Parcel): ChimeCalendarEvent {
                return ChimeCalendarEvent(
                        id = parcel.readString()!!,
                        calendarId = parcel.readString()!!,
                        ownerAccount = parcel.readString()!!,
                        title = parcel.readString(),
                        description = parcel.readString(),
                        eventStartDate = parcel.readSerializable() as Date,
                        eventEndDate = parcel.readSerializable() as Date,
                        attendees = if (parcel.readInt() == 0) null else ArrayList<ChimeCalendarAttendee>().apply {
                            // Reads the count written after flag 1, then rebuilds that many
                            // attendees in order.
                            repeat(parcel.readInt()) {
                                add(ChimeCalendarAttendee.CREATOR.createFromParcel(parcel))
                            }
                        }
                )
            }

            override fun newArray(size: Int): Array<ChimeCalendarEvent?> {
                return arrayOfNulls(size)
            }
        }

    }
}
