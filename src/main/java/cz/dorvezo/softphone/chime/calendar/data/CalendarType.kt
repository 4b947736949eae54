/*
 * Enumerates the calendar providers, each carrying the string value exchanged with native code.
 */
package cz.dorvezo.softphone.chime.calendar.data

import android.annotation.SuppressLint

import cz.dorvezo.ali.JNI

@JNI
@SuppressLint("A3UnmatchedEnumValue")
enum class CalendarType(
        @JNI
        val value: String
) {
    GOOGLE("google"),
    OFFICE_365("office365"),
    NONE("none");

    companion object {
        /**
         * An exact, case-sensitive match on value; any unknown string yields NONE.
         */
        fun fromValue(typeString: String): CalendarType {
            for (item in values()) {
                if (item.value == typeString) {
                    return item
                }
            }
            return NONE
        }
    }
}
