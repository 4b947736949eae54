package cz.dorvezo.reset

import android.content.Context
import android.content.Intent
import android.os.Process
import cz.dorvezo.startup.ApplicationServices
import java.io.File

/**
 * Resets the app or logs its account out, then restarts the process.
 */
abstract class NecromancerImpl : ApplicationServices.ServiceImpl() {

    fun resetAndRestart() = resetOrLogout(ResetMode.Reset) { restartProcess() }

    fun logoutAndRestart() = resetOrLogout(ResetMode.Logout) { restartProcess() }

    /**
     * Cleans up, then wipes the stored state: a logout drops the preferences (the account and its
     * settings), a reset also the files and databases. [after] runs once the wipe is done.
     */
    fun resetOrLogout(mode: ResetMode, after: () -> Unit) {
        prepareForPlatformReset(mode)
        File(dataDir, "shared_prefs").list()?.forEach { deleteSharedPreferences(it.removeSuffix(".xml")) }
        if (mode == ResetMode.Reset) {
            databaseList().forEach { deleteDatabase(it) }
            filesDir.listFiles()?.forEach { it.deleteRecursively() }
        }
        after()
    }

    /** Clears what the running app holds before its stored state is wiped: here its caches. */
    open fun prepareForPlatformReset(mode: ResetMode) {
        cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}

/** Starts the app's launcher screen in a new task and ends this process. */
fun Context.restartProcess(extras: Intent.() -> Unit = {}) {
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)!!
    startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK).apply(extras))
    Process.killProcess(Process.myPid())
}
