/*
 * Builds a share request with a chaining builder and sends it as an ACTION_SEND intent wrapped in
 * the system chooser. The builder starts with empty text, title and subject and the type
 * text/plain. share puts the subject and text in as extras and starts the chooser from the given
 * activity.
 */
package uiutil

import android.app.Activity
import android.content.Intent

/** Shares text through the system chooser. */
object ShareUtils {
    class ShareInfo(val text: String, val chooserTitle: String, val type: String, val subject: String) {
        class Builder {
            private var text = ""
            private var chooserTitle = ""
            private var type = "text/plain"
            private var subject = ""

            /**
             * Each setter returns the builder itself through apply, so calls chain up to build().
             */
            fun setText(text: String) = apply { this.text = text }
            fun setChooserTitle(title: String) = apply { chooserTitle = title }
            fun setType(type: String) = apply { this.type = type }
            fun setSubject(subject: String) = apply { this.subject = subject }
            fun build() = ShareInfo(text, chooserTitle, type, subject)
        }
    }

    @JvmStatic
    fun share(activity: Activity, info: ShareInfo) {
        val send = Intent(Intent.ACTION_SEND).setType(info.type)
            .putExtra(Intent.EXTRA_SUBJECT, info.subject)
            .putExtra(Intent.EXTRA_TEXT, info.text)
        activity.startActivity(Intent.createChooser(send, info.chooserTitle))
    }
}
