package cz.dorvezo.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView

/** The app's web view. Its pages share one session: cookies and web storage. */
class DorvezoWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    companion object {
        /** Forgets the session of every page. */
        @JvmStatic
        fun destroySession() {
            CookieManager.getInstance().removeAllCookies(null)
            WebStorage.getInstance().deleteAllData()
        }
    }
}
