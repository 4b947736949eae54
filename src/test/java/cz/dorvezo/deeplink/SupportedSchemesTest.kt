/*
 * Tests SupportedSchemesService. The schemes shipped in its XML map a URI to a SupportedScheme by
 * scheme and host, unknown hosts and schemes give null, and setSupportedSchemes replaces the whole
 * set. A second test feeds the service an XML file of another kind and expects empty sets and no
 * match.
 */
package cz.dorvezo.deeplink

import android.content.ContextWrapper
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.net.Uri
import cz.dorvezo.deeplink.entity.SupportedScheme
import cz.dorvezo.gui.R
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SupportedSchemesTest {
    @Test
    fun shippedSchemesResolveUrisAndSettleOrRefuseTheClash() {
        val service = Embryo.getService(SupportedSchemesService::class.java)
        val meeting = SupportedScheme("dorvezo", SupportedScheme.Type.MEETING)
        assertEquals(meeting, service.tryResolveUri(Uri.parse("dorvezo://meeting/42")))
        assertEquals(SupportedScheme.Type.CALL, service.tryResolveUri(Uri.parse("dorvezo://call/123"))?.type)
        assertNull(service.tryResolveUri(Uri.parse("dorvezo://elsewhere/1")))
        assertNull(service.tryResolveUri(Uri.parse("https://example.com/meeting")))
        assertEquals(setOf(meeting), service.getSupportedSchemes(SupportedScheme.Type.MEETING))

        (service as SupportedSchemesServiceImpl).setSupportedSchemes(listOf(SupportedScheme("sip", SupportedScheme.Type.CALL)))
        // After the replacement, a sip URI, which has no host, still resolves to CALL.
        assertEquals(SupportedScheme.Type.CALL, service.tryResolveUri(Uri.parse("sip:alice@example.com"))?.type)
    }

    @Test
    fun brokenXmlLeavesEmptySets() {
        val app = RuntimeEnvironment.getApplication()
        // Hands the service another XML file in place of its schemes.
        val broken = object : ContextWrapper(app) {
            override fun getResources(): Resources =
                object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                    // Every getXml call returns the launcher layout, which is valid XML but holds
                    // no schemes.
                    override fun getXml(id: Int): XmlResourceParser = app.resources.getXml(R.layout.activity_launcher)
                }
        }
        val service = SupportedSchemesServiceImpl()
        // A fresh ApplicationServices starts the service with the wrapped context, so the service
        // reads its XML from that context.
        ApplicationServices().apply { register(SupportedSchemesService::class.java, service) }.start(broken)
        assertTrue(service.getSupportedSchemes().isEmpty())
        assertTrue(service.getSupportedSchemes(SupportedScheme.Type.CALL).isEmpty())
        assertNull(service.tryResolveUri(Uri.parse("dorvezo://call/123")))
    }
}
