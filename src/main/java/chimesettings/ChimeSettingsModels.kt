package chimesettings

import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar

/** What the settings tab shows and hands to its presenter. */
object ChimeSettingsModels {
    /** The account fields as edited, and the calendar chosen (null: unchanged). */
    data class AccountChanges(val displayName: String, val joinAsMuted: Boolean, val calendar: ChimeCalendar?)

    /** A calendar provider and whether it is on (logged in). */
    data class CalendarOption(val type: CalendarType, val enabled: Boolean)
}
