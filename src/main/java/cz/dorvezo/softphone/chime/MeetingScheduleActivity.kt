/*
 * Collects a meeting's title, description, room and dates into one shared MeetingData, then
 * schedules it through the presenter's current calendar. The view and fragment callbacks each copy
 * only their own fields into that object and refresh the view. Confirmation runs a validity check,
 * loads events inside and near the chosen time on a main-thread coroutine, and either schedules
 * the meeting at once or shows those events so the user can retry. The scheduled event is kept so
 * onAddToCalendar can open it later. onCreate must run before any callback, since viewMvx and
 * presenter are lateinit.
 */
package cz.dorvezo.softphone.chime

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.app.BaseActivity
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.fragment.ConfirmFragment
import cz.dorvezo.softphone.chime.fragment.DetailsFragment
import cz.dorvezo.softphone.chime.fragment.EventPickFragment
import cz.dorvezo.softphone.chime.mvxview.MeetingScheduleActivityPresenter
import schedule.MeetingData
import schedule.MeetingScheduleView
import schedule.MeetingScheduleViewImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MeetingScheduleActivity : BaseActivity(), MeetingScheduleView.Listener, DetailsFragment.Listener,
	EventPickFragment.Listener, ConfirmFragment.Listener {
	companion object {
		private val log = Log(MeetingScheduleActivity::class.java)
	}

	private lateinit var viewMvx: MeetingScheduleView
	private lateinit var presenter: MeetingScheduleActivityPresenter
	private var selectedEvent: ChimeCalendarEvent? = null
	/**
	 * Runs on the main dispatcher so results can update views directly; onDestroy cancels it so
	 * pending lookups stop once the activity is gone.
	 */
	private val scope = CoroutineScope(Dispatchers.Main)
	/**
	 * Single accumulator shared by all callbacks; it is mutated in place and never replaced.
	 */
	private val meetingData = MeetingData()

	private fun pickEvent(data: MeetingData) {
		// When buildEvent returns null nothing happens and the loading indicator is never shown.
		presenter.buildEvent(data)?.also { event ->
			viewMvx.setLoading(true)
			presenter.currentCalendar.scheduleEvent(event) { pickedEvent ->
				selectedEvent = pickedEvent
				viewMvx.setLoading(false)
				if (pickedEvent != null) {
					viewMvx.showSelectedEvent()
				}
			}
		}
	}

	override fun onTimeChanged(data: MeetingData) {
		this.meetingData.title = data.title
		this.meetingData.description = data.description
		viewMvx.showMeetingData(this.meetingData)
	}

	override fun onDetailsChanged(data: MeetingData) {
		this.meetingData.room = data.room
		this.meetingData.startDate = data.startDate
		this.meetingData.endDate = data.endDate
		viewMvx.updateDetails(this.meetingData)
	}

	override fun onScheduleMeetingConfirmed(data: MeetingData) {
		meetingData.title = data.title
		meetingData.description = data.description
		// Title and description are stored before this check, so they are kept even when
		// confirmation is rejected.
		if (!meetingData.isValid) {
			return
		}
		scope.launch {
			// These assertions rely on isValid being true only when both dates are set.
			val startDate = meetingData.startDate!!
			val endDate = meetingData.endDate!!
			val inEvents = presenter.loadEventsBetween(startDate, endDate)
			val outEvents = presenter.loadEventsNear(startDate, endDate)
			// Scheduling goes ahead directly only when both lookups come back empty; otherwise
			// onRetryEventLookup schedules after the user has seen the events.
			if (inEvents.isEmpty() && outEvents.isEmpty()) {
				pickEvent(meetingData)
			} else {
				viewMvx.showEvents(inEvents, outEvents)
			}
		}
	}

	override fun onScheduleMeeting() {
		if (!meetingData.isValid) {
			return
		}
		val calendarKey = presenter.getCalendarKey()!!
		presenter.currentCalendar.openCalendar(calendarKey, meetingData.startDate!!)
	}

	override fun onAddToCalendar() {
		selectedEvent?.let {
			presenter.currentCalendar.openEvent(it)
		}
	}

	override fun onCloseRequested() {
		finish()
	}

	override fun onDismissRequested() {
		finish()
	}

	@SuppressLint("SourceLockedOrientationActivity")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		viewMvx = MeetingScheduleViewImpl(layoutInflater, savedInstanceState, null, supportFragmentManager)
		viewMvx.registerListener(this)
		setContentView(viewMvx.getRootView())
		presenter = MeetingScheduleActivityPresenter(this)
		// The room extra may be absent, which leaves room null until onDetailsChanged sets it.
		meetingData.room = intent.getParcelableExtra<ChimeMeetingRoom?>("selected_room")
		viewMvx.showMeetingData(meetingData)
		this.window.navigationBarColor = AndroidUtil.getColor(R.color.chime_home_bg_color)
		requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
	}

	override fun onDestroy() {
		scope.cancel()
		super.onDestroy()
	}

	override fun onRetryEventLookup() {
		pickEvent(meetingData)
	}
}
