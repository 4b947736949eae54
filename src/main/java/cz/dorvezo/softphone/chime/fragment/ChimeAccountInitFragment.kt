/*
 * Sets up the meetings account: onCreate asks the presenter to load the account, and the loaded
 * display name fills the name field. Saving sends the trimmed name to the presenter, and the
 * result that answers it triggers the account save, the ACCOUNT_SET_UP fragment result and the
 * closing of the parent. The saving flag tells these two kinds of result apart, because both
 * arrive through the same resultData.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import chimecallbacks.ChimeFragmentCallback
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.mvxview.ChimeInitializationPresenter
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import events.AppEvents
import util.showMessage

/** First-run account set-up: loads the account, asks for the display name, then saves the account. */
class ChimeAccountInitFragment : Fragment(R.layout.chime_account_init_fragment) {
    companion object {
        /** The fragment result the tabs hear once the account is set up. */
        const val ACCOUNT_SET_UP = "chime_account_set_up"
    }

    private lateinit var presenter: ChimeInitializationPresenter
    private var saving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ChimeInitializationPresenter(this)
        // Registered here and removed in onDestroy, so the presenter hears network changes for the
        // fragment's whole lifetime.
        AppEvents.addNetworkChangeListener(presenter)
        presenter.initAccount()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val name = view.findViewById<ChimeEditText>(R.id.chime_account_display_name)
        val save = view.findViewById<View>(R.id.chime_account_save)
        val progress = view.findViewById<View>(R.id.chime_account_progress)
        presenter.inProgressData.observe(viewLifecycleOwner) { progress.isVisible = it }
        presenter.resultData.observe(viewLifecycleOwner) { result ->
            when {
                // A failure shows the backend's message, or a generic one when that message is
                // empty.
                !result.info.success -> showMessage(result.info.message.ifEmpty { getString(R.string.chime_unable_to_process) })
                saving -> {
                    presenter.saveAccount(result.data)
                    // The fragment result is set before the parent closes, so the tabs hear it.
                    parentFragmentManager.setFragmentResult(ACCOUNT_SET_UP, Bundle())
                    (parentFragment as ChimeFragmentCallback).onCancelClicked()
                }
                else -> name.setText(result.data.displayName)
            }
            // Cleared after every result, so after a failed update the next result is read as a
            // load again.
            saving = false
        }
        save.setOnClickListener {
            // Saving needs an account that loaded successfully and a name that is not blank.
            if (presenter.resultData.value?.info?.success == true && name.getText().isNotBlank()) {
                saving = true
                presenter.updateDisplayName(name.getText().trim())
            }
        }
    }

    override fun onDestroy() {
        AppEvents.removeNetworkChangeListener(presenter)
        super.onDestroy()
    }
}
