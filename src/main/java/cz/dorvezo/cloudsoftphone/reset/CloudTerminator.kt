package cz.dorvezo.cloudsoftphone.reset

import cz.dorvezo.deeplink.entity.ThemedCloudAccount
import cz.dorvezo.startup.ApplicationServices

/** Restarts the app's process into another account. */
interface CloudTerminator : ApplicationServices.Service {
    fun restartProcessWithNewAccount(cloudAccount: ThemedCloudAccount)
}
