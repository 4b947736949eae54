package cz.dorvezo.cloudsoftphone.reset

import cz.dorvezo.deeplink.entity.ThemedCloudAccount
import cz.dorvezo.reset.restartProcess
import cz.dorvezo.startup.ApplicationServices

class CloudTerminatorImpl : ApplicationServices.ServiceImpl(), CloudTerminator {
    /** The launcher screen of the new process gets the account as [EXTRA_CLOUD_ACCOUNT]. */
    override fun restartProcessWithNewAccount(cloudAccount: ThemedCloudAccount) =
        restartProcess { putExtra(EXTRA_CLOUD_ACCOUNT, cloudAccount) }

    companion object {
        const val EXTRA_CLOUD_ACCOUNT = "cloudAccount"
    }
}
