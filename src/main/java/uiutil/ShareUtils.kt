package uiutil

import android.content.Context
import android.content.Intent

/** Shares text through the system's chooser. */
object ShareUtils {
    class ShareInfo(val text: String?, val subject: String?, val type: String, val chooserTitle: String?) {
        class Builder {
            private var text: String? = null
            private var subject: String? = null
            private var type = "text/plain"
            private var chooserTitle: String? = null

            fun setText(text: String) = apply { this.text = text }
            fun setSubject(subject: String) = apply { this.subject = subject }
            fun setType(type: String) = apply { this.type = type }
            fun setChooserTitle(title: String) = apply { this.chooserTitle = title }
            fun build() = ShareInfo(text, subject, type, chooserTitle)
        }
    }

    @JvmStatic
    fun share(context: Context, info: ShareInfo) {
        val send = Intent(Intent.ACTION_SEND).setType(info.type)
            .putExtra(Intent.EXTRA_TEXT, info.text)
            .putExtra(Intent.EXTRA_SUBJECT, info.subject)
        context.startActivity(Intent.createChooser(send, info.chooserTitle))
    }
}
