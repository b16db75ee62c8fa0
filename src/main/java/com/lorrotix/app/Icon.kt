/*
 * Draws one icon from a fixed set, picked by name, as thin rounded strokes into this Drawable's
 * bounds. The draw method maps a 24 by 24 coordinate box onto the bounds and then draws that
 * icon's shapes in those coordinates. Every shape goes through the small helpers, which all share
 * one stroke paint. An unknown name draws nothing. The colour filter set on the drawable is stored
 * on that same paint, and the drawable's alpha scales the tint's own alpha on every draw.
 */
package com.lorrotix.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Iconos de línea (trazo fino, viewBox 24),
 * dibujados nativamente con Canvas — nítidos en cualquier densidad y sin red.
 */
class Icon(private val name: String, private var tint: Int) : Drawable() {

    /**
     * Stroke width is in the 24-unit space, so it grows with the bounds: at 48 px bounds the line
     * is 3.6 px wide.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private var drawAlpha = 255

    override fun draw(canvas: Canvas) {
        val b = bounds
        // The save here and the restore at the end undo the translate and scale, so the caller's
        // later drawing on this canvas is not shifted or scaled.
        canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        // Example: bounds of 48 by 48 give scale 2, so point (12, 12) lands 24 px right and 24 px
        // down from the top-left corner. Non-square bounds stretch the icon.
        canvas.scale(b.width() / 24f, b.height() / 24f)
        // The colour is copied into the paint on every draw, so the current tint is what gets
        // drawn; setting it resets the paint's alpha, so the drawable's alpha is applied after it.
        paint.color = tint
        paint.alpha = paint.alpha * drawAlpha / 255
        when (name) {
            "gallery" -> { drawRect(canvas, 3f, 3f, 21f, 21f); drawCircle(canvas, 8f, 8f, 2f)
                drawLine(canvas, 3f, 18f, 9f, 12f, 13f, 16f, 17f, 12f, 21f, 16f) }
            "wifi" -> { // wifi_off: arcos + punto + tachado diagonal
                // Android measures arc angles clockwise from 3 o'clock, so 225 plus a 90 sweep is
                // the upper quarter, centred straight up.
                canvas.drawArc(1f, 4f, 23f, 24f, 225f, 90f, false, paint)
                canvas.drawArc(5f, 10f, 19f, 23f, 225f, 90f, false, paint)
                drawCircle(canvas, 12f, 20f, 0.7f)
                drawLine(canvas, 3f, 3f, 21f, 21f)
            }
            "home" -> { drawLine(canvas, 3f, 10f, 12f, 3f, 21f, 10f)
                drawLine(canvas, 5f, 9f, 5f, 21f, 10f, 21f, 10f, 14f, 14f, 14f, 14f, 21f, 19f, 21f, 19f, 9f) }
            "chat" -> { drawRect(canvas, 3f, 3f, 21f, 18f, 5f)
                drawLine(canvas, 5f, 17f, 3f, 22f, 10f, 18f)
                drawLine(canvas, 8f, 9f, 16f, 9f); drawLine(canvas, 8f, 13f, 13f, 13f) }
            "bag" -> { drawRect(canvas, 4f, 7f, 20f, 21f)
                // The upper half of the 8..16 by 2..12 oval is the handle, and its ends meet the
                // bag's top edge at y 7.
                canvas.drawArc(8f, 2f, 16f, 12f, 180f, 180f, false, paint) }
            "book" -> { drawLine(canvas, 12f, 5f, 12f, 21f)
                drawLine(canvas, 3f, 4f, 7f, 4f, 12f, 6f, 17f, 4f, 21f, 4f, 21f, 19f, 17f, 19f, 12f, 21f, 7f, 19f, 3f, 19f, 3f, 4f) }
            "refresh" -> { canvas.drawArc(4f, 4f, 20f, 20f, 35f, 285f, false, paint)
                drawLine(canvas, 20f, 4f, 20f, 10f, 14f, 10f) }
            "tools" -> { drawLine(canvas, 14f, 4f, 11f, 7f, 12f, 11f, 16f, 12f, 20f, 8f)
                drawLine(canvas, 20f, 8f, 20f, 14f, 15f, 17f, 11f, 16f, 6f, 21f, 3f, 18f, 8f, 13f, 7f, 9f, 10f, 4f, 14f, 4f) }
            "appearance" -> { drawCircle(canvas, 12f, 12f, 9f)
                // This uses a filled copy so the shared paint stays a stroke. The -90 start with a
                // 180 sweep and the centre used fills the right half of the circle.
                canvas.drawArc(3f, 3f, 21f, 21f, -90f, 180f, true, Paint(paint).apply { style = Paint.Style.FILL }) }
            "share" -> { drawCircle(canvas, 18f, 4f, 3f); drawCircle(canvas, 5f, 12f, 3f); drawCircle(canvas, 18f, 20f, 3f)
                drawLine(canvas, 8f, 10.5f, 15f, 5.5f); drawLine(canvas, 8f, 13.5f, 15f, 18.5f) }
            "info" -> { drawCircle(canvas, 12f, 12f, 9f); drawLine(canvas, 12f, 11f, 12f, 17f); drawCircle(canvas, 12f, 7f, 0.4f) }
            "shield" -> { drawLine(canvas, 12f, 2f, 21f, 6f, 20f, 14f, 17f, 19f, 12f, 22f, 7f, 19f, 4f, 14f, 3f, 6f, 12f, 2f)
                drawLine(canvas, 8f, 12f, 11f, 15f, 16f, 9f) }
            "search" -> { drawCircle(canvas, 10.5f, 10.5f, 6.5f); drawLine(canvas, 16f, 16f, 21f, 21f) }
            "more" -> { drawCircle(canvas, 5f, 12f, 1f); drawCircle(canvas, 12f, 12f, 1f); drawCircle(canvas, 19f, 12f, 1f) }
            "back" -> drawLine(canvas, 15f, 5f, 8f, 12f, 15f, 19f)
            "next" -> drawLine(canvas, 9f, 6f, 15f, 12f, 9f, 18f)
            "play" -> { drawRect(canvas, 2f, 5f, 22f, 19f, 4f); drawLine(canvas, 10f, 9f, 16f, 12f, 10f, 15f, 10f, 9f) }
            "pause" -> { drawLine(canvas, 9f, 5f, 9f, 19f); drawLine(canvas, 15f, 5f, 15f, 19f) }
            "mail" -> { drawRect(canvas, 2f, 5f, 22f, 19f); drawLine(canvas, 3f, 6f, 12f, 13f, 21f, 6f) }
            "phone" -> { val p = android.graphics.Path().apply {
                // The path is closed, so the stroke goes back to (6, 3) to finish the handset
                // outline.
                moveTo(6f, 3f); lineTo(3f, 4f); cubicTo(2f, 14f, 10f, 22f, 20f, 21f); lineTo(21f, 17f); lineTo(16f, 14f); lineTo(13f, 17f)
                cubicTo(10f, 16f, 8f, 14f, 7f, 11f); lineTo(10f, 8f); close() }; canvas.drawPath(p, paint) }
            "close" -> { drawLine(canvas, 6f, 6f, 18f, 18f); drawLine(canvas, 18f, 6f, 6f, 18f) }
        }
        canvas.restore()
    }

    // Polilínea (primer punto + pares siguientes).
    private fun drawLine(canvas: Canvas, vararg p: Float) {
        // Needs an even count of at least two values. Example: (15, 5, 8, 12, 15, 19) moves to
        // (15, 5), then draws lines to (8, 12) and (15, 19), which is the back chevron.
        val path = android.graphics.Path().apply { moveTo(p[0], p[1]); var i = 2
            while (i < p.size) { lineTo(p[i], p[i + 1]); i += 2 } }
        canvas.drawPath(path, paint)
    }
    private fun drawCircle(canvas: Canvas, cx: Float, cy: Float, r: Float) =
        canvas.drawCircle(cx, cy, r, paint)
    /**
     * The default corner radius is 2 units. The chat and play icons pass 5 and 4 for rounder
     * corners.
     */
    private fun drawRect(canvas: Canvas, l: Float, t: Float, r: Float, b: Float, rx: Float = 2f) =
        canvas.drawRoundRect(l, t, r, b, rx, rx, paint)

    /**
     * Kept until the next draw, which applies it to the shared paint that every helper strokes with.
     */
    override fun setAlpha(alpha: Int) { drawAlpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    /**
     * Reports translucent because the strokes leave most pixels in the bounds uncovered.
     */
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
}
