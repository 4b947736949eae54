package cz.dorvezo.libsoftphone.support.service

import android.annotation.SuppressLint
import androidx.core.content.res.ResourcesCompat
import cz.dorvezo.libsoftphone.data.TranslationRequest
import cz.dorvezo.startup.ApplicationServices

/**
 * Resolves [TranslationRequest]s into the app's strings in the current locale.
 */
class LocaleService : ApplicationServices.ServiceImpl() {
    /** The string named by the request's key; the key itself when the app has no such string. */
    @SuppressLint("DiscouragedApi")
    fun resolveTranslationRequest(request: TranslationRequest): String =
        resources.getIdentifier(request.key, "string", packageName).takeIf { it != ResourcesCompat.ID_NULL }?.let { getString(it) } ?: request.key
}
