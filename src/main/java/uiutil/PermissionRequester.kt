package uiutil

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import cz.dorvezo.ali.AndroidUtil

/** Asks for a runtime permission from anywhere: a granted one answers at once, else a bare screen asks the user. */
object PermissionRequester {
    class Result(private val granted: Boolean) {
        fun isGranted() = granted
    }

    private var pending: ((Result) -> Unit)? = null

    @JvmStatic
    fun requestCamera(callback: (Result) -> Unit) {
        if (AndroidUtil.checkPermission(Manifest.permission.CAMERA)) {
            callback(Result(true))
            return
        }
        pending = callback
        val context = AndroidUtil.getContext()
        context.startActivity(Intent(context, RequestActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The screen that shows the system's permission question and hands on its answer. */
    class RequestActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (savedInstanceState == null) requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            val callback = pending
            pending = null
            callback?.invoke(Result(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED))
            finish()
        }
    }
}
