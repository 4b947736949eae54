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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AssetRequestResolverServiceTest {
    private val resolver = Embryo.getService(AssetRequestResolverService::class.java)
    private val primary = IdColorRequest("design_default_color_primary")

    @Test
    fun themedAndColourRequestsResolvePerTheme() {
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
        assertNull(dark.tint)

        assertEquals(0xFF6200EE.toInt(), resolver.resolveColorAssetRequest(primary))
        assertEquals(Color.TRANSPARENT, resolver.resolveColorAssetRequest(HexColorRequest("#12345")))
        assertEquals(Color.TRANSPARENT, resolver.resolveColorAssetRequest(IdColorRequest("no_such_colour")))
    }

    @Test
    fun urlAndBase64RequestsResolvePerTheme() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val base64 = Base64.getEncoder().encodeToString(png.toByteArray())
        val request = AssetRequest(
            light = AssetRequest.UrlAssetRequest("https://127.0.0.1/logo.png", Common(Fit.Cover, null, null, null)),
            dark = AssetRequest.Base64AssetRequest(base64, AssetRequest.Base64ImageType.PNG, Common(Fit.Fill, null, null, primary)),
        )
        val light = resolver.resolveImageAssetRequest(request)
        assertEquals(Uri.parse("https://127.0.0.1/logo.png"), light.model.data)
        assertEquals(ContentScale.Crop, light.scale)

        val dark = resolver.resolveImageAssetRequest(request, Theming.Dark)
        assertEquals(3, (dark.model.data as Bitmap).height)
        assertEquals(ContentScale.Fill, dark.scale)
        assertEquals(0xFF6200EE.toInt(), dark.tint)
    }
}
