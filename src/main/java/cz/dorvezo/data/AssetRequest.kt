/*
 * Holds the data for an image or color asset request, built through JNI. Each request has a light
 * and a dark RequestType, each being a themed, URL, color or Base64 asset. Three of these four
 * kinds share a Common with fit, optional background, crop and tint.
 */
package cz.dorvezo.data

import cz.dorvezo.ali.JNI

data class AssetRequest @JNI constructor(
    @JNI
    val light: RequestType,
    @JNI
    val dark: RequestType,
) {
    @JNI
    enum class Fit {
        Contain, Cover, Fill;
    }

    @JNI
    enum class Base64ImageType {
        PNG, JPEG;
    }

    /**
     * Only the four nested asset classes implement this, so a RequestType is always one of them.
     */
    @JNI
    sealed interface RequestType

    data class Common @JNI constructor(
        @JNI
        val fit: Fit,
        @JNI
        val background: ColorRequest?,
        @JNI
        val subImage: SubImage?,
        @JNI
        val tint: ColorRequest?,
    )

    data class ThemedAssetRequest @JNI constructor(
        @JNI
        val assetName: String,
        @JNI
        val common: Common,
    ) : RequestType

    data class UrlAssetRequest @JNI constructor(
        @JNI
        val url: String,
        @JNI
        val common: Common,
    ) : RequestType

    data class ColorAssetRequest @JNI constructor(
        @JNI
        val color: ColorRequest,
    ) : RequestType

    data class Base64AssetRequest @JNI constructor(
        @JNI
        val base64: String,
        @JNI
        val imageType: Base64ImageType,
        @JNI
        val common: Common,
    ) : RequestType

    /**
     * A rectangle given by its x, y origin and its width and height; no range is checked here.
     */
    data class SubImage @JNI constructor(
        @JNI
        val x: Int,
        @JNI
        val y: Int,
        @JNI
        val width: Int,
        @JNI
        val height: Int,
    )
}
