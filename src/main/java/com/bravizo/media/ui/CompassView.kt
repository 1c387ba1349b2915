/*
 * Draws a compass whose dial turns under a fixed upward needle. Setting bearingDegrees triggers a
 * redraw. onDraw then paints the ring, the rotated dial of ticks and letters, the needle with its
 * tail, and a center dot, each layer over the one before. All sizes derive from the smaller view
 * side minus a pixel padding.
 */
package com.bravizo.media.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.bravizo.media.R
import com.bravizo.media.gps.GnssCourseCodec
import kotlin.math.cos
import kotlin.math.sin

class CompassView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Null means no bearing, and onDraw then draws the dial unrotated. An equal value skips
     * invalidate, so repeated identical updates cause no redraw.
     */
    var bearingDegrees: Float? = null
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = ContextCompat.getColor(context, R.color.compass_circle_stroke)
    }

    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = ContextCompat.getColor(context, R.color.compass_tick)
    }

    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.compass_label)
        textAlign = Paint.Align.CENTER
        textSize = 42f
    }

    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.compass_needle)
    }

    private val tailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        // Alpha 180 of 255 leaves the tail partly see-through.
        color = Color.argb(180, 56, 189, 248)
    }

    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.compass_center)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val centerX = width / 2f
        val centerY = height / 2f
        // Gives the largest circle that fits the view, inset by PADDING; for example, a 300×200
        // view gives 100 − 24 = 76.
        val radius = (minOf(width, height) / 2f) - PADDING
        val bearingDegrees = this.bearingDegrees ?: 0f

        canvas.drawCircle(centerX, centerY, radius, circlePaint)
        drawDial(canvas, centerX, centerY, radius, bearingDegrees)
        // It is drawn after the dial's restore, so the needle never rotates and always points up.
        drawNeedle(canvas, centerX, centerY, radius)
        // Drawn last, so the dot covers the spot where needle and tail cross.
        canvas.drawCircle(centerX, centerY, CENTER_RADIUS, centerPaint)
    }

    private fun drawDial(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        radius: Float,
        bearingDegrees: Float
    ) {
        canvas.save()
        // A negative angle turns the canvas counterclockwise. For a value of 90, the В label,
        // drawn at 0° (right), ends up at the top under the needle. save and restore keep this
        // rotation off the needle.
        canvas.rotate(-GnssCourseCodec.normalizeBearing(bearingDegrees), centerX, centerY)
        drawTicks(canvas, centerX, centerY, radius)
        drawCardinalLabels(canvas, centerX, centerY, radius)
        canvas.restore()
    }

    private fun drawTicks(canvas: Canvas, centerX: Float, centerY: Float, radius: Float) {
        for (index in 0 until 32) {
            // 32 steps of 11.25° cover 360°. Subtracting 90 starts at the top, because screen y
            // grows downward and −90° points up.
            val angleDeg = index * 11.25 - 90.0
            val angle = Math.toRadians(angleDeg)
            val outerX = centerX + cos(angle).toFloat() * radius
            val outerY = centerY + sin(angle).toFloat() * radius
            // Indices 0, 8, 16 and 24 fall at top, right, bottom and left, so the long ticks line
            // up with the four letters.
            val tickLength = if (index % 8 == 0) MAJOR_TICK_LENGTH else MINOR_TICK_LENGTH
            val innerRadius = radius - tickLength
            val innerX = centerX + cos(angle).toFloat() * innerRadius
            val innerY = centerY + sin(angle).toFloat() * innerRadius
            canvas.drawLine(innerX, innerY, outerX, outerY, tickPaint)
        }
    }

    private fun drawCardinalLabels(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        radius: Float
    ) {
        drawLabel(canvas, centerX, centerY, radius, angleDeg = -90.0, text = "С")
        drawLabel(canvas, centerX, centerY, radius, angleDeg = 0.0, text = "В")
        drawLabel(canvas, centerX, centerY, radius, angleDeg = 90.0, text = "Ю")
        drawLabel(canvas, centerX, centerY, radius, angleDeg = 180.0, text = "З")
    }

    private fun drawLabel(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        radius: Float,
        angleDeg: Double,
        text: String
    ) {
        val angle = Math.toRadians(angleDeg)
        val labelRadius = radius - LABEL_OFFSET
        val x = centerX + cos(angle).toFloat() * labelRadius
        val y = centerY + sin(angle).toFloat() * labelRadius
        // drawText takes a baseline, so shifting it down by a third of the 42 px text size (14 px)
        // roughly centers the letter on its point.
        canvas.drawText(text, x, y + (labelPaint.textSize / 3f), labelPaint)
    }

    private fun drawNeedle(canvas: Canvas, centerX: Float, centerY: Float, radius: Float) {
        val needle = Path().apply {
            // The tip stops 54 px inside the ring and the 32 px wide base sits 28 px below center,
            // so the triangle crosses the hub.
            moveTo(centerX, centerY - radius + NEEDLE_TOP_OFFSET)
            lineTo(centerX - NEEDLE_HALF_WIDTH, centerY + NEEDLE_TAIL_LENGTH)
            lineTo(centerX + NEEDLE_HALF_WIDTH, centerY + NEEDLE_TAIL_LENGTH)
            close()
        }
        canvas.drawPath(needle, needlePaint)

        val tail = Path().apply {
            // This is a mirror triangle pointing down. Drawn after the needle, it covers it where
            // their bases overlap, from 24 px above to 28 px below center.
            moveTo(centerX, centerY + radius - NEEDLE_BOTTOM_OFFSET)
            lineTo(centerX - TAIL_HALF_WIDTH, centerY - TAIL_TOP_LENGTH)
            lineTo(centerX + TAIL_HALF_WIDTH, centerY - TAIL_TOP_LENGTH)
            close()
        }
        canvas.drawPath(tail, tailPaint)
    }

    private companion object {
        /**
         * These are raw canvas pixels with no density scaling, so they keep the same pixel size on
         * any screen.
         */
        const val PADDING = 24f
        const val CENTER_RADIUS = 12f
        const val LABEL_OFFSET = 48f
        const val MAJOR_TICK_LENGTH = 36f
        const val MINOR_TICK_LENGTH = 18f
        const val NEEDLE_TOP_OFFSET = 54f
        const val NEEDLE_BOTTOM_OFFSET = 54f
        const val NEEDLE_TAIL_LENGTH = 28f
        const val NEEDLE_HALF_WIDTH = 16f
        const val TAIL_TOP_LENGTH = 24f
        const val TAIL_HALF_WIDTH = 12f
    }
}
