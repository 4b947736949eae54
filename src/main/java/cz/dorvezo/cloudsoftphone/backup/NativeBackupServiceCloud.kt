package cz.dorvezo.cloudsoftphone.backup

import cz.dorvezo.ali.JNI
import cz.dorvezo.commons.Disposable

/**
 * Java side of the native core's backup of the signed-in user. The core calls [onBackupComplete]
 * once; after [dispose] the result is dropped.
 */
class NativeBackupServiceCloud private constructor(private var onComplete: ((Boolean) -> Unit)?) : Disposable {

    @JNI
    private external fun backup()

    @JNI
    private fun onBackupComplete(success: Boolean) {
        onComplete?.invoke(success)
    }

    override fun dispose() {
        onComplete = null
    }

    companion object {
        @JvmStatic
        fun backupCurrentUser(onComplete: (Boolean) -> Unit): Disposable =
            NativeBackupServiceCloud(onComplete).apply { backup() }
    }
}
