package cz.dorvezo.cloudsoftphone.reset

import cz.dorvezo.commons.Disposable
import cz.dorvezo.deeplink.entity.ThemedCloudAccount
import cz.dorvezo.startup.ApplicationServices

/**
 * The reset and logout flows of the cloud softphone, with and without a new account.
 */
interface CloudNecromancer : ApplicationServices.Service {

    /** Told whether the backup of the current user succeeded. */
    fun interface OnBackupComplete {
        fun onBackupComplete(success: Boolean)
    }

    fun startResetFlow(askQuestions: Boolean)

    fun startLogoutFlow(askQuestions: Boolean)

    fun startResetFlowWithNewAccount(cloudAccount: ThemedCloudAccount, askQuestions: Boolean)

    fun startLogoutFlowWithNewAccount(cloudAccount: ThemedCloudAccount, askQuestions: Boolean)

    fun startResetOrLogoutFlowWithNewAccount(cloudAccount: ThemedCloudAccount)

    fun resetAndRestart()

    fun logoutAndRestart()

    fun resetWithNewAccount(cloudAccount: ThemedCloudAccount)

    fun logoutWithNewAccount(cloudAccount: ThemedCloudAccount)

    fun backupCurrentUser(callback: OnBackupComplete): Disposable
}
