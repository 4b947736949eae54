/*
 * Activity result contracts for handing work to a provider's calendar app.
 */
package cz.dorvezo.softphone.chime.calendar.providers

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProviders
import cz.dorvezo.softphone.chime.calendar.data.CalendarType

object ChimeCalendarContracts {
    /**
     * Hands an event to the calendar app of the calendar's provider, to be created there.
     */
    class CreateEventContract(
        private val providerFor: (CalendarType) -> CalendarProvider,
    ) : ActivityResultContract<ChimeCalendarProviders.ScheduleRequest, String>() {

        /**
         * Picks the provider by the target calendar's type, then uses that provider's create-event
         * intent.
         */
        override fun createIntent(context: Context, input: ChimeCalendarProviders.ScheduleRequest): Intent =
            providerFor(input.calendar.calendarType).getCreateEventIntent(input.calendar, input.event)

        /**
         * Ignores the result code. The result is the returned intent's data URI, or an empty
         * string when there is no intent or no data.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): String = intent?.dataString.orEmpty()
    }
}
