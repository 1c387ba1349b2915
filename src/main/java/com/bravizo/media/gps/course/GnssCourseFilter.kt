package com.bravizo.media.gps.course

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Decides whether a fix's bearing can be trusted, with the thresholds of [GnssCourseFilterSettings].
 * Speed picks the tier: at or above normalMinSpeedKmh the normal one, at or above slowMinSpeedKmh
 * the slow one, which must also have moved slowMinDisplacementMeters from the anchor. So must a fix
 * without bearing accuracy in either tier. The anchor is the last accepted position, or the first
 * position seen while nothing was accepted. A rejected fix holds the last accepted bearing, or north
 * when there is none.
 */
class GnssCourseFilter {
    private var lastAcceptedBearingDegrees: Float? = null
    private var anchorLatitude: Double? = null
    private var anchorLongitude: Double? = null

    fun evaluate(rawData: GnssCourseRawData, settings: GnssCourseFilterSettings): GnssCourseDecision {
        if (anchorLatitude == null && rawData.hasCoordinates) {
            anchorLatitude = rawData.latitude
            anchorLongitude = rawData.longitude
        }

        val rejectReason = findRejectReason(rawData, settings)
        if (rejectReason != GnssCourseRejectReason.NONE) {
            val heldBearing = lastAcceptedBearingDegrees
            return GnssCourseDecision(
                rawData = rawData,
                acceptedBearingDegrees = heldBearing,
                mode = if (heldBearing == null) {
                    GnssCourseDecisionMode.DEFAULT_NORTH
                } else {
                    GnssCourseDecisionMode.HOLD_LAST_COURSE
                },
                rejectReason = rejectReason
            )
        }

        lastAcceptedBearingDegrees = rawData.bearingDegrees
        if (rawData.hasCoordinates) {
            anchorLatitude = rawData.latitude
            anchorLongitude = rawData.longitude
        }
        return GnssCourseDecision(
            rawData = rawData,
            acceptedBearingDegrees = rawData.bearingDegrees,
            mode = if (isNormalSpeed(rawData, settings)) {
                GnssCourseDecisionMode.NORMAL_MOVEMENT
            } else {
                GnssCourseDecisionMode.SLOW_CONFIRMED_MOVEMENT
            },
            rejectReason = GnssCourseRejectReason.NONE
        )
    }

    fun reset() {
        lastAcceptedBearingDegrees = null
        anchorLatitude = null
        anchorLongitude = null
    }

    private fun findRejectReason(
        rawData: GnssCourseRawData,
        settings: GnssCourseFilterSettings
    ): GnssCourseRejectReason {
        if (rawData.bearingDegrees == null) return GnssCourseRejectReason.NO_BEARING
        val speedKmh = rawData.speedKmh ?: return GnssCourseRejectReason.NO_SPEED
        val accuracyMeters = rawData.accuracyMeters ?: return GnssCourseRejectReason.NO_ACCURACY
        if (speedKmh < settings.slowMinSpeedKmh) return GnssCourseRejectReason.LOW_SPEED

        val isNormal = isNormalSpeed(rawData, settings)
        val maxAccuracyMeters = if (isNormal) settings.normalMaxAccuracyMeters else settings.slowMaxAccuracyMeters
        val maxBearingAccuracyDegrees = if (isNormal) {
            settings.normalMaxBearingAccuracyDegrees
        } else {
            settings.slowMaxBearingAccuracyDegrees
        }
        if (accuracyMeters > maxAccuracyMeters) return GnssCourseRejectReason.BAD_ACCURACY

        val bearingAccuracyDegrees = rawData.bearingAccuracyDegrees
        if (bearingAccuracyDegrees != null && bearingAccuracyDegrees > maxBearingAccuracyDegrees) {
            return GnssCourseRejectReason.BAD_BEARING_ACCURACY
        }
        // A normal-speed fix with its bearing accuracy needs no displacement.
        if (isNormal && bearingAccuracyDegrees != null) return GnssCourseRejectReason.NONE

        if (!rawData.hasCoordinates) return GnssCourseRejectReason.NO_COORDINATES
        if (displacementFromAnchorMeters(rawData) < settings.slowMinDisplacementMeters) {
            return if (bearingAccuracyDegrees == null) {
                GnssCourseRejectReason.MISSING_BEARING_ACCURACY_DISPLACEMENT_NOT_CONFIRMED
            } else {
                GnssCourseRejectReason.SLOW_DISPLACEMENT_NOT_CONFIRMED
            }
        }
        return GnssCourseRejectReason.NONE
    }

    private fun isNormalSpeed(rawData: GnssCourseRawData, settings: GnssCourseFilterSettings): Boolean {
        val speedKmh = rawData.speedKmh ?: return false
        return speedKmh >= settings.normalMinSpeedKmh
    }

    /**
     * Great-circle (haversine) distance; the anchor is set before this is asked, since the fix has
     * coordinates.
     */
    private fun displacementFromAnchorMeters(rawData: GnssCourseRawData): Double {
        val lat1 = Math.toRadians(anchorLatitude ?: return 0.0)
        val lon1 = Math.toRadians(anchorLongitude ?: return 0.0)
        val lat2 = Math.toRadians(rawData.latitude ?: return 0.0)
        val lon2 = Math.toRadians(rawData.longitude ?: return 0.0)
        val haversine = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin((lon2 - lon1) / 2).pow(2)
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(haversine))
    }

    private companion object {
        const val EARTH_RADIUS_METERS = 6_371_000.0
    }
}
