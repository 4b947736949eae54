/*
 * Loads the supported URI schemes from an XML resource when the service starts. It keeps them both
 * as a flat list and grouped by type, and matches incoming URIs against them by scheme. Until
 * onServiceStarted or setSupportedSchemes runs, every lookup sees empty data. If parsing throws
 * IllegalArgumentException, the failure is logged and the previous state remains.
 */
package cz.dorvezo.deeplink

import android.net.Uri

import cz.dorvezo.ali.Log
import cz.dorvezo.deeplink.entity.SupportedScheme
import cz.dorvezo.gui.R
import cz.dorvezo.startup.ApplicationServices

class SupportedSchemesServiceImpl : ApplicationServices.ServiceImpl(), SupportedSchemesService {

    private var supportedSchemes: List<SupportedScheme> = emptyList()
    private var mappedSupportedSchemes: Map<SupportedScheme.Type, Set<SupportedScheme>> = emptyMap()

    override fun getSupportedSchemes(): Map<SupportedScheme.Type, Set<SupportedScheme>> = mappedSupportedSchemes

    override fun tryResolveUri(uri: Uri): SupportedScheme? {
        if (uri.scheme == null) {
            LOG.error("Can't resolve uri without scheme : %s", uri)
            return null
        }

        // Matching is plain string equality, so it is case-sensitive.
        val availableSchemes = supportedSchemes.filter { it.value == uri.scheme }
        return when (availableSchemes.size) {
            1 -> availableSchemes.first()
            0 -> {
                LOG.error("Can't find any supported scheme for uri : %s", uri)
                null
            }
            else -> {
                LOG.warning("Found equal schemes (%s) with different use cases, trying to detect actual one for uri : %s", uri.scheme, uri)
                val detectedScheme =
                    SupportedScheme.tryDetectSupportedScheme(availableSchemes, uri)
                detectedScheme.apply {
                    if (isEmpty) {
                        LOG.error(
                            "Can't detect uri use case due to scheme clash, scheme : %s; uri : %s",
                            uri.scheme,
                            uri,
                        )
                    }
                }.orElse(null)
            }
        }
    }

    override fun onServiceStarted() {
        try {
            val supportedSchemes = SupportedScheme.parseSupportedSchemes(this, R.xml.supported_schemes)
            setSupportedSchemes(supportedSchemes)
        } catch (e: IllegalArgumentException) {
            LOG.fail("Failed to parse supported schemes, reason: %s", e)
        }
    }

    override fun getSupportedSchemes(type: SupportedScheme.Type): Set<SupportedScheme> {
        return mappedSupportedSchemes[type] ?: emptySet()
    }

    override fun getAnySupportedScheme(type: SupportedScheme.Type): SupportedScheme? {
        // toSet keeps insertion order, so this is the first scheme of that type in list order.
        return mappedSupportedSchemes[type]?.firstOrNull()
    }

    fun setSupportedSchemes(supportedSchemes: List<SupportedScheme>) {
        // Each value is followed by ", ", so the logged text ends with a trailing separator, e.g.
        // "http, myapp, ".
        LOG.info("Router supports: %s", buildString {
            for (scheme in supportedSchemes) {
                append(scheme.value)
                append(", ")
            }
        })
        this.supportedSchemes = supportedSchemes
        // Grouping by type and then calling toSet collapses equal entries within a type. For
        // example, two entries of one type and one of another give a map with two keys.
        this.mappedSupportedSchemes = supportedSchemes.groupBy { it.type }.mapValues { it.value.toSet() }
    }

    companion object {
        private val LOG = Log(SupportedSchemesServiceImpl::class.java)
    }
}
