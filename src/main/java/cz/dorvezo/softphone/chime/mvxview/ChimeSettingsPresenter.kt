/*
 * Backs a Chime settings screen by exposing the signed-in account as LiveData, the calendar
 * providers' state and login options, and the calendar choice saved under "calendar_key" in the
 * "calendar" preferences. The account is fetched on resume and cached in accountData. buildChanges
 * later compares the user's edits against that cached account. The calendar choice is not returned
 * as a field change but written straight to preferences, where getStoredCalendar reads it back.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import chimesettings.ChimeSettingsModels.AccountChanges
import chimesettings.ChimeSettingsModels.CalendarOption
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProviders
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.providers.CalendarProviderState
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import livedata.UpdatableLiveData

class ChimeSettingsPresenter(owner: LifecycleOwner) : BaseObservablePresenterMvx<Any>(owner) {

    /**
     * All calendar queries and login toggles go through this provider, which is created from the
     * same lifecycle owner.
     */
    private var calendarProvider = ChimeCalendarProviders.create(owner)

    private val accountData = UpdatableLiveData<ChimeAccount>()
    private val preferences: SharedPreferences =
        AndroidUtil.getApplicationContext().getSharedPreferences(
            "calendar",
            Context.MODE_PRIVATE
        )

    //region chime account data
    val account: LiveData<ChimeAccount>
        get() = accountData
    //endregion

    //region calendar
    val providerState: LiveData<CalendarProviderState>
        get() = calendarProvider.getState()

    private fun getStoredCalendarKey(): String? {
        // When nothing is saved, this returns an empty string rather than null.
        return preferences.getString("calendar_key", "")
    }


    /**
     * Yields one option per provider type in the current state, each marked with whether that type
     * is logged in. The !! throws if the provider has not yet published a state.
     */
    val calendarOptions: Collection<CalendarOption>
        get() = providerState.value!!.let { state ->
            state.providers.keys.mapTo(mutableSetOf()) { type ->
                CalendarOption(type, calendarProvider.isLoggedIn(type))
            }
        }

    /**
     * Gets calendar from local storage.
     * If any calendar is configured, it returns it
     * or it returns the default one.
     */
    suspend fun getStoredCalendar(): ChimeCalendar {
        // The saved key is tried first, and the first queried calendar is used whenever that
        // lookup yields no calendar.
        getStoredCalendarKey()?.let { key ->
            calendarProvider.getCalendarFor(key)?.let { return it }
        }

        return calendarProvider.queryCalendars().first()
    }

    fun loadCalendars(callback: (List<ChimeCalendar>) -> Unit) {
        calendarProvider.queryCalendars(callback)
    }

    fun enableCalendar(type: CalendarType) {
        calendarProvider.logIn(type)
    }

    fun disableCalendar(type: CalendarType) {
        calendarProvider.logOut(type)
    }
    //endregion

    //region chime lifecycle
    override fun onLifecycleEvent(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                // The fetch runs only while nothing is cached, and a failed fetch leaves the value
                // null, so the next resume tries again.
                if (accountData.value == null) {
                    ChimeMeetingHandler.instance.getAccountAsync { account: ChimeAccount, info: StatusInfo ->
                        if (info.success) {
                            accountData.value = account
                        }
                    }
                }
            }
            else -> {}
        }
    }

    fun buildChanges(data: AccountChanges): List<FieldChange> {
        val changes = mutableListOf<FieldChange>()

        // With no loaded account there is nothing to compare against, so an empty list is
        // returned.
        val account = accountData.value ?: return changes
        // A blank name counts as unchanged: input "Ann" against a stored "Bob" adds one
        // displayName change, while input "" adds none.
        if (data.displayName.isNotEmpty() && data.displayName != account.displayName) {
            changes.add(FieldChange("displayName", Json(data.displayName)))
        }

        if (data.joinAsMuted != account.joinAsMuted) {
            changes.add(FieldChange("micDisabledWhenJoining", Json(data.joinAsMuted)))
        }

        // The chosen calendar is saved locally with apply, which writes in the background, and
        // never appears in the returned list. The write is skipped when its owner account already
        // equals the saved key.
        data.calendar?.let { calendar ->
            val storedKey = getStoredCalendarKey()
            if (calendar.ownerAccount != storedKey) {
                val editor = preferences.edit()
                editor.putString("calendar_key", calendar.ownerAccount)
                editor.apply()
            }
        }

        return changes
    }
    //endregion

    companion object

}
