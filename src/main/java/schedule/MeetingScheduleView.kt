/*
 * Declares the scheduling screen's view. The caller drives its pages and loading state through
 * these methods, and the view reports close and dismiss clicks to its registered listeners.
 */
package schedule

import android.view.View
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent

/** The scheduling screen: details, confirmation and the event pick. */
interface MeetingScheduleView {
    interface Listener {
        fun onCloseRequested()
        fun onDismissRequested()
    }

    fun registerListener(listener: Listener)
    fun getRootView(): View
    fun showMeetingData(data: MeetingData)
    fun updateDetails(data: MeetingData)
    fun setLoading(loading: Boolean)
    fun showEvents(inEvents: List<ChimeCalendarEvent>, outEvents: List<ChimeCalendarEvent>)
    fun showSelectedEvent()
}
