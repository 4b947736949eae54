package screenutil

import android.app.Activity
import android.view.WindowManager

/** Window settings of the meeting screen: the screen stays on, full screen when asked. */
object ScreenUtils {
    @JvmStatic
    fun applyWindowFlags(activity: Activity, fullScreen: Boolean) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (fullScreen) activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
