// Stands in for the softphone native core's backup of the signed-in user (the native side of
// cz.dorvezo.cloudsoftphone.backup.NativeBackupServiceCloud): copies the user's preferences into
// no_backup/backup and reports on the main looper whether there was anything to copy.
package cz.dorvezo.stubs

import android.os.Handler
import android.os.Looper
import cz.dorvezo.cloudsoftphone.backup.NativeBackupServiceCloud
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File

@Implements(NativeBackupServiceCloud::class)
class ShadowNativeBackupServiceCloud {
    @RealObject
    private lateinit var real: NativeBackupServiceCloud

    @Implementation
    fun backup() {
        val app = RuntimeEnvironment.getApplication()
        val success = runCatching {
            File(app.dataDir, "shared_prefs").copyRecursively(File(app.noBackupFilesDir, "backup"), overwrite = true)
        }.getOrDefault(false)
        Handler(Looper.getMainLooper()).post {
            ReflectionHelpers.callInstanceMethod<Unit>(real, "onBackupComplete", ClassParameter.from(Boolean::class.javaPrimitiveType, success))
        }
    }
}
