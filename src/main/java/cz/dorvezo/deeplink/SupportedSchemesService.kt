package cz.dorvezo.deeplink

import android.net.Uri
import cz.dorvezo.deeplink.entity.SupportedScheme
import cz.dorvezo.startup.ApplicationServices

/**
 * The deep-link schemes the app handles, by type, and the scheme a URI is for.
 */
interface SupportedSchemesService : ApplicationServices.Service {
    fun getSupportedSchemes(): Map<SupportedScheme.Type, Set<SupportedScheme>>

    fun getSupportedSchemes(type: SupportedScheme.Type): Set<SupportedScheme>

    fun getAnySupportedScheme(type: SupportedScheme.Type): SupportedScheme?

    /** Null when no scheme, or more than one, fits the URI. */
    fun tryResolveUri(uri: Uri): SupportedScheme?
}
