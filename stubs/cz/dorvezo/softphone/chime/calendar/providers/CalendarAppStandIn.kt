// Stands in for the calendar app that ChimeCalendarContracts.CreateEventContract launches: it
// creates the event it was handed in the provider's store (ShadowExternalCalendarProvider) and
// answers the launching activity with the new event's URI.
package cz.dorvezo.softphone.chime.calendar.providers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import org.robolectric.Shadows.shadowOf

object CalendarAppStandIn {
    /** Handles the activity's pending calendar-app request. */
    fun answer(activity: Activity) {
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val id = ShadowExternalCalendarProvider.addEvent(
            intent.getStringExtra(Events.CALENDAR_ID)!!,
            intent.getStringExtra(Events.TITLE),
            intent.getStringExtra(Events.DESCRIPTION),
            intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0),
            intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
        )
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(Events.CONTENT_URI, id)))
    }
}
