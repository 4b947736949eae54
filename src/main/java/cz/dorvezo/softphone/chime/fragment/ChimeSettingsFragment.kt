/*
 * Settings for the display name, joining muted, which calendar providers are on, and which
 * calendar meetings go to. Account fields come from the presenter's account LiveData. Each
 * provider state rebuilds one switch per calendar option and reloads the calendars into the
 * spinner, selecting the stored one. Save builds an AccountChanges and passes it with the
 * account's id and version to the parent ChimeFragmentCallback.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import chimecallbacks.ChimeFragmentCallback
import chimesettings.ChimeSettingsModels.AccountChanges
import com.google.android.material.switchmaterial.SwitchMaterial
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsPresenter
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import kotlinx.coroutines.launch

/** The settings tab: display name, join muted, calendars on and off, and the calendar meetings go to. */
class ChimeSettingsFragment : Fragment(R.layout.chime_settings_fragment) {
    private lateinit var presenter: ChimeSettingsPresenter
    private var calendars: List<ChimeCalendar> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The calendars must be set up before this fragment starts.
        presenter = ChimeSettingsPresenter(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val name = view.findViewById<ChimeEditText>(R.id.chime_settings_display_name)
        val muted = view.findViewById<CompoundButton>(R.id.chime_settings_join_muted)
        val options = view.findViewById<LinearLayout>(R.id.chime_settings_calendar_options)
        val calendarChoice = view.findViewById<Spinner>(R.id.chime_settings_calendar)
        // Each account change overwrites the fields, including unsaved edits.
        presenter.account.observe(viewLifecycleOwner) {
            name.setText(it.displayName)
            muted.isChecked = it.joinAsMuted
        }
        presenter.providerState.observe(viewLifecycleOwner) {
            // Switches are rebuilt from scratch on each provider state, so none are duplicated.
            options.removeAllViews()
            // Sorted by type, so switches keep the same order each time.
            presenter.calendarOptions.sortedBy { it.type }.forEach { option ->
                options.addView(SwitchMaterial(requireContext()).apply {
                    text = getString(if (option.type == CalendarType.GOOGLE) R.string.chime_settings_calendar_google else R.string.chime_settings_calendar_office365)
                    isChecked = option.enabled
                    // Toggling a switch turns that provider's calendar on or off in the presenter.
                    setOnCheckedChangeListener { _, on -> if (on) presenter.enableCalendar(option.type) else presenter.disableCalendar(option.type) }
                })
            }
            // The spinner is hidden when there are no calendars.
            presenter.loadCalendars { list ->
                calendars = list
                calendarChoice.isVisible = list.isNotEmpty()
                calendarChoice.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, list.map { it.name })
                if (list.isNotEmpty()) viewLifecycleOwner.lifecycleScope.launch {
                    // Fails when the calendars are gone meanwhile (logged out, tab left).
                    val stored = runCatching { presenter.getStoredCalendar() }.getOrNull() ?: return@launch
                    // Selects the stored calendar. If its id is missing, indexOfFirst gives -1,
                    // which is raised to 0, so the first calendar is selected.
                    calendarChoice.setSelection(list.indexOfFirst { it.id == stored.id }.coerceAtLeast(0))
                }
            }
        }
        view.findViewById<View>(R.id.chime_settings_save).setOnClickListener {
            // Nothing is saved before an account has loaded.
            val account = presenter.account.value ?: return@setOnClickListener
            // With an empty spinner the selected position is -1, so getOrNull passes no calendar.
            val changes = presenter.buildChanges(AccountChanges(name.getText().trim(), muted.isChecked, calendars.getOrNull(calendarChoice.selectedItemPosition)))
            (parentFragment as ChimeFragmentCallback).onAccountUpdateRequest(account.id, account.version, changes)
        }
    }
}
