/*
 * Loads the Chime account through ChimeMeetingHandler in the owner's lifecycle scope and publishes
 * each response through resultData, while inProgressData reports whether a request is running.
 * initAccount and updateDisplayName share the inProgress flag, so a call made while either one
 * runs is dropped, not queued.
 */
package cz.dorvezo.softphone.chime.mvxview

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import chimeaccount.ChimeAccountStore
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.libsoftphone.network.Network
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import events.AppEvents
import kotlinx.coroutines.launch

class ChimeInitializationPresenter(owner: LifecycleOwner) : BaseObservablePresenterMvx<Any>(owner), AppEvents.NetworkChangeListener {
    companion object {
        private val LOG = Log(ChimeInitializationPresenter::class.java)
    }

    /**
     * lifecycleScope runs on the main thread, which setValue requires, and cancels these
     * coroutines when the owner is destroyed.
     */
    private val scope = owner.lifecycleScope
    private val inProgress = MutableLiveData(false)

    private val resultLiveData = MutableLiveData<ChimeMeetingHandler.Response<ChimeAccount>>()
    val resultData: LiveData<ChimeMeetingHandler.Response<ChimeAccount>>
        get() = resultLiveData

    val inProgressData: LiveData<Boolean>
        get() = inProgress

    fun initAccount() {
        scope.launch {
            // The check and setValue(true) run on the main thread with no suspension between them,
            // so two launches cannot both pass.
            if (inProgress.value == true) return@launch

            try {
                inProgress.setValue(true)
                resultLiveData.setValue(ChimeMeetingHandler.instance.awaitAccount())
            } finally {
                inProgress.setValue(false)
            }
        }
    }

    fun saveAccount(chimeAccount: ChimeAccount) {
        ChimeAccountStore.saveAccount(chimeAccount)
    }

    fun updateDisplayName(displayName: String) {
        scope.launch {
            if (inProgress.value == true) return@launch
            // With no loaded account, for example after a failed load, the call does nothing.
            val account = resultLiveData.value?.data ?: return@launch

            try {
                inProgress.setValue(true)

                resultLiveData.setValue(ChimeMeetingHandler.instance.awaitAccountUpdate(
                    account.id,
                    arrayOf(FieldChange("displayName", Json(displayName))),
                    account.version))
            } finally {
                inProgress.setValue(false)
            }
        }
    }

    override fun onNetworkChangeDetected(network: Network) {
        // Retry loading the account once connectivity is back if the last attempt failed
        if (network != Network.None && resultLiveData.value?.info?.success == false) {
            // A result that was never set gives null, not false, so this retries only after a load
            // that finished and failed.
            initAccount()
        }
    }
}
