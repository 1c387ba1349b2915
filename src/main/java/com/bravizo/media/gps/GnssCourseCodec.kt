/*
 * Converts a bearing in degrees into a 1-based code for one of 32 compass sectors and into one of
 * eight direction labels, first bringing any value into [0, 360); a null bearing falls back to
 * north for both.
 */
package com.bravizo.media.gps

import kotlin.math.roundToInt

object GnssCourseCodec {
    const val NORTH_USB_CODE = 1
    const val NORTH_LABEL = "Север"
    private const val FULL_CIRCLE_DEGREES = 360f
    private const val USB_COMPASS_SECTORS = 32
    private const val USB_COMPASS_SECTOR_DEGREES = 11.25f
    private const val TEXT_DIRECTION_SECTOR_DEGREES = 45f

    private val directionLabels = listOf(
        "Север",
        "Северо-восток",
        "Восток",
        "Юго-восток",
        "Юг",
        "Юго-запад",
        "Запад",
        "Северо-запад"
    )

    fun toUsbCompassCode(bearingDegrees: Float?): Int {
        if (bearingDegrees == null) return NORTH_USB_CODE

        val normalizedBearing = normalizeBearing(bearingDegrees)
        // Rounding to the nearest sector wraps near north: 355 / 11.25 ≈ 31.56 rounds to 32, and %
        // 32 turns that into 0, so the code is 1.
        val sectorIndex = (normalizedBearing / USB_COMPASS_SECTOR_DEGREES)
            .roundToInt() % USB_COMPASS_SECTORS
        return sectorIndex + 1
    }

    fun toDirectionLabel(bearingDegrees: Float?): String {
        if (bearingDegrees == null) return NORTH_LABEL

        val normalizedBearing = normalizeBearing(bearingDegrees)
        val sectorIndex = (normalizedBearing / TEXT_DIRECTION_SECTOR_DEGREES)
            .roundToInt() % directionLabels.size
        return directionLabels[sectorIndex]
    }

    fun normalizeBearing(bearingDegrees: Float): Float {
        // Kotlin % keeps the sign of the dividend, so -30 % 360 gives -30, and the next line lifts
        // it to 330.
        val normalizedBearing = bearingDegrees % FULL_CIRCLE_DEGREES
        return if (normalizedBearing < 0f) normalizedBearing + FULL_CIRCLE_DEGREES else normalizedBearing
    }
}
