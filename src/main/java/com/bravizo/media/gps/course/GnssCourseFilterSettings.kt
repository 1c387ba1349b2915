/*
 * Holds the thresholds for filtering GNSS course fixes in two tiers: a normal tier, and a slow
 * tier with its own speed floor, accuracy limits and minimum displacement. The companion supplies
 * the default set and the validity check that the repository applies on both load and save.
 */
package com.bravizo.media.gps.course

data class GnssCourseFilterSettings(
    val normalMinSpeedKmh: Float = DEFAULT_NORMAL_MIN_SPEED_KMH,
    val slowMinSpeedKmh: Float = DEFAULT_SLOW_MIN_SPEED_KMH,
    val normalMaxAccuracyMeters: Float = DEFAULT_NORMAL_MAX_ACCURACY_METERS,
    val normalMaxBearingAccuracyDegrees: Float = DEFAULT_NORMAL_MAX_BEARING_ACCURACY_DEGREES,
    val slowMaxAccuracyMeters: Float = DEFAULT_SLOW_MAX_ACCURACY_METERS,
    val slowMaxBearingAccuracyDegrees: Float = DEFAULT_SLOW_MAX_BEARING_ACCURACY_DEGREES,
    val slowMinDisplacementMeters: Float = DEFAULT_SLOW_MIN_DISPLACEMENT_METERS
) {
    companion object {
        const val DEFAULT_NORMAL_MIN_SPEED_KMH: Float = 1.5f
        const val DEFAULT_SLOW_MIN_SPEED_KMH: Float = 0.3f
        const val DEFAULT_NORMAL_MAX_ACCURACY_METERS: Float = 5f
        const val DEFAULT_NORMAL_MAX_BEARING_ACCURACY_DEGREES: Float = 25f
        const val DEFAULT_SLOW_MAX_ACCURACY_METERS: Float = 3f
        const val DEFAULT_SLOW_MAX_BEARING_ACCURACY_DEGREES: Float = 20f
        const val DEFAULT_SLOW_MIN_DISPLACEMENT_METERS: Float = 3f

        fun defaults(): GnssCourseFilterSettings = GnssCourseFilterSettings()

        /**
         * Every value must be positive, and the slow speed floor must be strictly below the normal
         * one. The defaults pass, since 0.3 < 1.5 km/h, while equal floors such as 1.5 and 1.5
         * fail.
         */
        fun isValid(settings: GnssCourseFilterSettings): Boolean {
            return settings.normalMinSpeedKmh > 0f &&
                settings.slowMinSpeedKmh > 0f &&
                settings.slowMinSpeedKmh < settings.normalMinSpeedKmh &&
                settings.normalMaxAccuracyMeters > 0f &&
                settings.normalMaxBearingAccuracyDegrees > 0f &&
                settings.slowMaxAccuracyMeters > 0f &&
                settings.slowMaxBearingAccuracyDegrees > 0f &&
                settings.slowMinDisplacementMeters > 0f
        }
    }
}
