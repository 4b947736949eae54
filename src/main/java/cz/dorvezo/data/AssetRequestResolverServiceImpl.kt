/*
 * Turns an AssetRequest into an ImageAssetDescriptor for the current light or dark theming, and
 * turns color requests into color ints. A request first picks its variant by theming. That variant
 * then yields the model to load. Its Common part, which color variants lack, supplies scale, tint
 * and background. A theme, hex or Base64 lookup that fails falls back to transparent instead of
 * throwing, so a bad asset shows nothing rather than crashing the caller.
 */
package cz.dorvezo.data

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri

import cz.dorvezo.data.AssetRequest.Base64AssetRequest
import cz.dorvezo.data.AssetRequest.ColorAssetRequest
import cz.dorvezo.data.AssetRequest.Common
import cz.dorvezo.data.AssetRequest.Fit
import cz.dorvezo.data.AssetRequest.RequestType
import cz.dorvezo.data.AssetRequest.ThemedAssetRequest
import cz.dorvezo.data.AssetRequest.UrlAssetRequest
import cz.dorvezo.data.AssetRequestResolverService.Theming
import cz.dorvezo.data.ImageAssetDescriptor.ContentScale
import cz.dorvezo.data.ImageAssetDescriptor.Model
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.theme.Theme

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

class AssetRequestResolverServiceImpl : ApplicationServices.ServiceImpl(), AssetRequestResolverService {

    override fun resolveImageAssetRequest(
        request: AssetRequest,
        theming: Theming
    ): ImageAssetDescriptor {
        val requestType = request.getRequestType(theming)

        // A ColorAssetRequest has no Common, so it always gets ContentScale.Fit with no tint and
        // no background.
        return ImageAssetDescriptor(
            model = requestType.toModel(),
            scale = requestType.getCommon()?.getScale() ?: ContentScale.Fit,
            tint = requestType.getCommon()?.getTint(),
            contentBackground = requestType.getCommon()?.getBackground()
        )
    }


    override fun resolveColorAssetRequest(request: ColorRequest): Int {
        return when (request) {
            is ColorRequest.IdColorRequest -> resolveThemeColor(request.colorId)
            is ColorRequest.HexColorRequest -> resolveHexColor(request.hexColor)
        }
    }


    private fun AssetRequest.getRequestType(theming: Theming): RequestType {
        return when (theming) {
            Theming.Light -> light
            Theming.Dark -> dark
        }
    }

    /**
     * Each Model pairs a key string with the loadable value; for a color variant the key is the
     * data class toString of its ColorRequest, such as "HexColorRequest(hexColor=#FF0000)".
     */
    private fun RequestType.toModel(): Model {
        return when (this) {
            is ThemedAssetRequest -> Model(assetName, resolveThemeDrawable(assetName))
            is Base64AssetRequest -> Model(base64, resolveBase64Bitmap(base64))
            is UrlAssetRequest -> Model(url, Uri.parse(url))
            is ColorAssetRequest -> Model(color.toString(), resolveColorDrawable(color))
        }
    }

    private fun RequestType.getCommon(): Common? {
        return when (this) {
            is ThemedAssetRequest -> common
            is Base64AssetRequest -> common
            is UrlAssetRequest -> common
            is ColorAssetRequest -> null
        }
    }

    /**
     * Contain keeps the whole image visible (Fit), Cover fills the bounds and may cut edges
     * (Crop), and Fill stretches to the bounds.
     */
    private fun Common.getScale(): ContentScale =
        when (fit) {
            Fit.Contain -> ContentScale.Fit
            Fit.Cover -> ContentScale.Crop
            Fit.Fill -> ContentScale.Fill
        }

    /**
     * A null tint stays null, so the descriptor applies no tint; otherwise the tint goes through
     * the same path as public color requests.
     */
    private fun Common.getTint(): Int? {
        return tint?.let { resolveColorAssetRequest(it) }
    }

    private fun Common.getBackground(): Int? {
        return background?.let { resolveColorAssetRequest(it) }
    }

    private fun resolveThemeDrawable(drawableId: String): Drawable {
        // Theme keys are looked up with an "@" prefix, so "logo" becomes "@logo"; a missing entry
        // yields a transparent drawable, so the model value is never null.
        return Theme.getDrawable("@$drawableId") ?: ColorDrawable(Color.TRANSPARENT)
    }
    private fun resolveColorDrawable(colorRequest: ColorRequest): ColorDrawable {
        return ColorDrawable(
            resolveColorAssetRequest(colorRequest)
        )
    }

    private fun resolveThemeColor(colorId: String): Int {
        return Theme.getColor("@$colorId") ?: Color.TRANSPARENT
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse, so "#GG0000"
     * resolves to Color.TRANSPARENT (0) here.
     */
    private fun resolveHexColor(colorHex: String): Int {
        return kotlin.runCatching {
            Color.parseColor(colorHex)
        }.getOrDefault(Color.TRANSPARENT)
    }

    /**
     * The return type is Any because the result is either a Bitmap or the transparent
     * ColorDrawable.
     */
    @OptIn(ExperimentalEncodingApi::class)
    private fun resolveBase64Bitmap(base64String: String): Any {
        // Invalid Base64, or bytes that are no image, yield transparent as the other lookups do.
        return kotlin.runCatching {
            val imageBytes = Base64.decode(base64String)
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        }.getOrNull() ?: ColorDrawable(Color.TRANSPARENT)
    }

}
