/*
 * Tests AssetRequestResolverService as registered in Embryo. An AssetRequest holds a light and a
 * dark variant, and resolving picks one by Theming, taking light when none is given. The cases
 * cover resource, color, URL and Base64 variants, how Fit maps to ContentScale (Contain to Fit,
 * Cover to Crop, Fill to Fill), and that Common's second argument supplies the content background
 * and its fourth the tint.
 */
package cz.dorvezo.data

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import cz.dorvezo.data.AssetRequest.Common
import cz.dorvezo.data.AssetRequest.Fit
import cz.dorvezo.data.AssetRequestResolverService.Theming
import cz.dorvezo.data.ColorRequest.HexColorRequest
import cz.dorvezo.data.ColorRequest.IdColorRequest
import cz.dorvezo.data.ImageAssetDescriptor.ContentScale
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssetRequestResolverServiceTest {
    private val resolver = Embryo.getService(AssetRequestResolverService::class.java)
    /**
     * Resolves a color by resource name, and the asserts expect the same value wherever this
     * request serves as tint or background.
     */
    private val primary = IdColorRequest("design_default_color_primary")

    @Test
    fun requestsResolvePerTheme() {
        val request = AssetRequest(
            light = AssetRequest.ThemedAssetRequest("design_fab_background", Common(Fit.Contain, primary, null, HexColorRequest("#80FF0000"))),
            dark = AssetRequest.ColorAssetRequest(HexColorRequest("#00FF00")),
        )
        val light = resolver.resolveImageAssetRequest(request, Theming.Light)
        assertEquals("design_fab_background", light.model.key)
        assertTrue(light.model.data is GradientDrawable)
        assertEquals(ContentScale.Fit, light.scale)
        assertEquals(0x80FF0000.toInt(), light.tint)
        assertEquals(0xFF6200EE.toInt(), light.contentBackground)

        val dark = resolver.resolveImageAssetRequest(request, Theming.Dark)
        assertEquals(Color.GREEN, (dark.model.data as ColorDrawable).color)
        // Five hex digits make no valid color, so the result is transparent.
        assertEquals(Color.TRANSPARENT, resolver.resolveColorAssetRequest(HexColorRequest("#12345")))

        // a 1 x 1 PNG
        val base64 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="
        val images = AssetRequest(
            light = AssetRequest.UrlAssetRequest("https://127.0.0.1/logo.png", Common(Fit.Cover, null, null, null)),
            dark = AssetRequest.Base64AssetRequest(base64, AssetRequest.Base64ImageType.PNG, Common(Fit.Fill, null, null, primary)),
        )
        // No Theming is given, so the light URL variant is chosen.
        val url = resolver.resolveImageAssetRequest(images)
        assertEquals(Uri.parse("https://127.0.0.1/logo.png"), url.model.data)
        assertEquals(ContentScale.Crop, url.scale)

        val bitmap = resolver.resolveImageAssetRequest(images, Theming.Dark)
        // The decoded bitmap is one pixel high.
        assertEquals(1, (bitmap.model.data as Bitmap).height)
        assertEquals(ContentScale.Fill, bitmap.scale)
        assertEquals(0xFF6200EE.toInt(), bitmap.tint)

        // text that is no Base64 resolves to transparent
        val broken = AssetRequest(AssetRequest.Base64AssetRequest("not base64!", AssetRequest.Base64ImageType.PNG, Common(Fit.Fill, null, null, null)),
            AssetRequest.ColorAssetRequest(primary))
        // The Light variant is the broken Base64 one, and it resolves to a transparent
        // ColorDrawable rather than falling back to the dark variant.
        assertEquals(Color.TRANSPARENT, (resolver.resolveImageAssetRequest(broken, Theming.Light).model.data as ColorDrawable).color)
    }
}
