/*
 * Draws a circle that fills the shorter side of the bounds and is centred in them. With a bitmap,
 * the photo is scaled so its shorter side matches the diameter, then centred and cropped to the
 * circle. Without one, it draws a DEFAULT_COLOR disc with the initial in white. A single Paint
 * carries alpha and the colour filter into both paths.
 */
package cz.dorvezo.softphone.graphics.drawable

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * A round avatar: a photo cropped to a circle, or a coloured circle with an initial.
 */
class AvatarDrawable(private val bitmap: Bitmap?, private val initial: String) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        // For bounds 100×60 at the origin, the radius is 30 and the centre is (50, 30).
        val radius = minOf(bounds.width(), bounds.height()) / 2f
        if (bitmap != null) {
            // For example, a 200×100 bitmap with radius 30 gives scale 0.6, so the bitmap becomes
            // 120×60 and its 60-pixel side equals the diameter.
            val scale = 2 * radius / minOf(bitmap.width, bitmap.height)
            paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                setLocalMatrix(Matrix().apply {
                    setScale(scale, scale)
                    // The translation is applied after scaling, so the scaled bitmap's centre
                    // lands on (cx, cy). The circle then lies inside the image, and the clamped
                    // edges are never visible.
                    postTranslate(cx - bitmap.width * scale / 2, cy - bitmap.height * scale / 2)
                })
            }
            canvas.drawCircle(cx, cy, radius, paint)
            return
        }
        paint.color = DEFAULT_COLOR
        canvas.drawCircle(cx, cy, radius, paint)
        paint.color = Color.WHITE
        // A text size equal to the radius makes the initial about half the disc's diameter.
        paint.textSize = radius
        paint.textAlign = Paint.Align.CENTER
        // The baseline is shifted by minus half of ascent plus descent, with ascent negative,
        // which centres the glyph vertically on cy.
        canvas.drawText(initial, cx, cy - (paint.ascent() + paint.descent()) / 2, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    companion object {
        private val DEFAULT_COLOR = Color.rgb(0x78, 0x90, 0x9C)

        @JvmStatic
        fun getDrawableFromBitmap(bitmap: Bitmap) = AvatarDrawable(bitmap, "")
    }
}
