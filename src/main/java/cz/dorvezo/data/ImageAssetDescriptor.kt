package cz.dorvezo.data

/**
 * A resolved image asset: what to draw, how to scale it, and its optional tint and background.
 */
data class ImageAssetDescriptor(
    val model: Model,
    val scale: ContentScale,
    val tint: Int?,
    val contentBackground: Int?,
) {
    /** [data] is the image (a Drawable, Bitmap or Uri); [key] identifies it. */
    data class Model(val key: String, val data: Any)

    enum class ContentScale {
        Fit, Crop, Fill;
    }
}
