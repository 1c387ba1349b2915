/*
 * Carries one GNSS fix in which any field may be absent, with a derived km/h speed and a flag for
 * whether both coordinates are present.
 */
package com.bravizo.media.gps.course

/**
 * GNSS course is optional.
 */
data class GnssCourseRawData(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val bearingDegrees: Float? = null,
    val speedMetersPerSecond: Float? = null,
    val accuracyMeters: Float? = null,
    val bearingAccuracyDegrees: Float? = null,
    val timestampText: String? = null
) {
    /**
     * Null when speed is null; otherwise m/s times 3.6, so 10 m/s gives 36 km/h.
     */
    val speedKmh: Float?
        get() = speedMetersPerSecond?.times(METERS_PER_SECOND_TO_KMH)

    val hasCoordinates: Boolean
        get() = latitude != null && longitude != null

    companion object {
        const val METERS_PER_SECOND_TO_KMH: Float = 3.6f
    }
}
