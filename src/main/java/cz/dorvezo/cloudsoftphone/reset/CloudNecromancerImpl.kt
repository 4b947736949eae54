/*
 * Starts the reset, logout and new-account flows by launching ResetActivity in a new task, and if
 * that launch throws, runs the matching operation directly with no UI. acquireDependencies fills
 * the three lateinit services, so it must run before prepareForPlatformReset or either new-account
 * method touches them. The new-account variants hand the base resetOrLogout a mode and a block
 * that asks cloudTerminator to restart the process with the given account. prepareForPlatformReset
 * runs the base cleanup first, then clears notifications, ringtone, quick-dial and web-view state,
 * the phone account mode and call redirection.
 */
package cz.dorvezo.cloudsoftphone.reset

import android.content.Intent
import android.os.Build

import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.cloudsoftphone.backup.NativeBackupServiceCloud
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext
import cz.dorvezo.commons.Disposable
import cz.dorvezo.deeplink.entity.ThemedCloudAccount
import cz.dorvezo.forms.activity.ResetActivity
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.reset.NecromancerImpl
import cz.dorvezo.reset.ResetMode
import cz.dorvezo.ringtone.RingtoneHandler
import cz.dorvezo.softphone.call.CallRedirectionServiceImp
import cz.dorvezo.softphone.notification.SoftphoneNotificationService
import cz.dorvezo.softphone.quickdial.QuickDialUtil
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.telecom.PhoneAccountService
import cz.dorvezo.widget.DorvezoWebView

/**
 * Adds the cloud account flows and extra platform cleanup on top of NecromancerImpl.
 */
class CloudNecromancerImpl : NecromancerImpl(), CloudNecromancer {
    /**
     * Set only in acquireDependencies; reading any of these three fields earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var notificationService: SoftphoneNotificationService
    private lateinit var phoneAccountService: PhoneAccountService
    private lateinit var cloudTerminator: CloudTerminator

    override fun acquireDependencies(resolver: ServiceResolver<ApplicationServices.Service?>) {
        // The base class takes its own services first, before this class takes the three it uses.
        super.acquireDependencies(resolver)

        notificationService = resolver.getService(SoftphoneNotificationService::class.java)
        phoneAccountService = resolver.getService(PhoneAccountService::class.java)
        cloudTerminator = resolver.getService(CloudTerminator::class.java)
    }

    override fun startResetFlow(askQuestions: Boolean) {
        val resetIntent = ResetActivity.getResetIntent(this, askQuestions)
        // startActivity is called on this object, so the flag lets the start succeed when this
        // context is not an Activity.
        resetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // runCatching catches any Throwable from startActivity, so a failed launch falls back to
        // resetting straight away instead of crashing.
        runCatching {
            startActivity(resetIntent)
        }.onFailure {
            resetAndRestart()
        }
    }

    override fun startLogoutFlow(askQuestions: Boolean) {
        val logoutIntent = ResetActivity.getLogoutIntent(this, askQuestions)
        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        runCatching {
            startActivity(logoutIntent)
        }.onFailure {
            logoutAndRestart()
        }
    }

    override fun startResetFlowWithNewAccount(cloudAccount: ThemedCloudAccount, askQuestions: Boolean) {
        val resetWithNewAccountIntent = ResetActivity.getResetWithNewAccountIntent(this, cloudAccount, askQuestions)
        resetWithNewAccountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        runCatching {
            startActivity(resetWithNewAccountIntent)
        }.onFailure {
            resetWithNewAccount(cloudAccount)
        }
    }

    override fun startLogoutFlowWithNewAccount(cloudAccount: ThemedCloudAccount, askQuestions: Boolean) {
        val logoutWithNewAccountIntent = ResetActivity.getLogoutWithNewAccountIntent(this, cloudAccount, askQuestions)
        logoutWithNewAccountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        runCatching {
            startActivity(logoutWithNewAccountIntent)
        }.onFailure {
            logoutWithNewAccount(cloudAccount)
        }
    }

    /**
     * Unlike the other flows, this one takes no askQuestions argument.
     */
    override fun startResetOrLogoutFlowWithNewAccount(cloudAccount: ThemedCloudAccount) {
        val resetOrLogoutWithNewAccountIntent = ResetActivity.getResetOrLogoutWithNewAccountIntent(this, cloudAccount)
        resetOrLogoutWithNewAccountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        runCatching {
            startActivity(resetOrLogoutWithNewAccountIntent)
        }.onFailure {
            // If the combined screen cannot be shown, this falls back to logout, not reset, so the
            // choice between them is made only in the activity.
            logoutWithNewAccount(cloudAccount)
        }
    }

    /**
     * The same restart block as logoutWithNewAccount; only the ResetMode differs.
     */
    override fun resetWithNewAccount(cloudAccount: ThemedCloudAccount) =
        resetOrLogout(ResetMode.Reset) {
            cloudTerminator.restartProcessWithNewAccount(cloudAccount)
        }

    override fun logoutWithNewAccount(cloudAccount: ThemedCloudAccount) =
        resetOrLogout(ResetMode.Logout) {
            cloudTerminator.restartProcessWithNewAccount(cloudAccount)
        }

    /**
     * The native backup result is forwarded to the callback, and the returned Disposable lets the
     * caller cancel the backup.
     */
    override fun backupCurrentUser(callback: CloudNecromancer.OnBackupComplete): Disposable =
        NativeBackupServiceCloud.backupCurrentUser { callback.onBackupComplete(it) }

    override fun prepareForPlatformReset(mode: ResetMode) {
        // The base cleanup runs before the app-specific steps below.
        super.prepareForPlatformReset(mode)

        notificationService.cancelAllNotifications()
        RingtoneHandler.getInstance().reset()
        QuickDialUtil.reset()
        DorvezoWebView.destroySession()

        // set phone account service mode
        try {
            // A PhoneAccountException is swallowed so that a failed mode change does not stop the
            // call redirection reset that follows.
            phoneAccountService.changePhoneAccountMode(PhoneAccountService.PhoneAccountMode.None)
        } catch (_: PhoneAccountService.PhoneAccountException) {

        }

        // reset call redirection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The outgoing call handling is reset only when the native instance is initialized,
            // but the redirection preferences are updated either way.
            if (Instance.isInitialized()) {
                CloudphoneContext.instance().resetOutgoingCallHandling()
            }
            CallRedirectionServiceImp.updatePreferences()
        }
    }
}
