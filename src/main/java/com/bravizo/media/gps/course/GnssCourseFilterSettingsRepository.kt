/*
 * Persists the course filter settings as seven float entries in one private SharedPreferences
 * file, reached through the application context. Reads build a settings object from the stored
 * floats, fill absent keys with defaults and validate the result. Writes validate first and store
 * all values in one synchronous commit. Every public method is synchronized on this object, so
 * loads, saves and resets made through it do not interleave.
 */
package com.bravizo.media.gps.course

import android.content.Context

object GnssCourseFilterSettingsRepository {
    private const val PREFERENCES_NAME: String = "gnss_course_filter_settings"

    private const val KEY_NORMAL_MIN_SPEED_KMH: String = "normal_min_speed_kmh"
    private const val KEY_SLOW_MIN_SPEED_KMH: String = "slow_min_speed_kmh"
    private const val KEY_NORMAL_MAX_ACCURACY_METERS: String = "normal_max_accuracy_meters"
    private const val KEY_NORMAL_MAX_BEARING_ACCURACY_DEGREES: String =
        "normal_max_bearing_accuracy_degrees"
    private const val KEY_SLOW_MAX_ACCURACY_METERS: String = "slow_max_accuracy_meters"
    private const val KEY_SLOW_MAX_BEARING_ACCURACY_DEGREES: String =
        "slow_max_bearing_accuracy_degrees"
    private const val KEY_SLOW_MIN_DISPLACEMENT_METERS: String = "slow_min_displacement_meters"

    @Synchronized
    fun getSettings(context: Context): GnssCourseFilterSettings {
        // Uses the same file name and mode as the save and reset paths, so all three methods work
        // on one file.
        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )

        val defaults = GnssCourseFilterSettings.defaults()
        // Each field falls back to its own default when its key is absent, so a file holding only
        // some keys still yields a complete object.
        val storedSettings = GnssCourseFilterSettings(
            normalMinSpeedKmh = preferences.getFloat(
                KEY_NORMAL_MIN_SPEED_KMH,
                defaults.normalMinSpeedKmh
            ),
            slowMinSpeedKmh = preferences.getFloat(
                KEY_SLOW_MIN_SPEED_KMH,
                defaults.slowMinSpeedKmh
            ),
            normalMaxAccuracyMeters = preferences.getFloat(
                KEY_NORMAL_MAX_ACCURACY_METERS,
                defaults.normalMaxAccuracyMeters
            ),
            normalMaxBearingAccuracyDegrees = preferences.getFloat(
                KEY_NORMAL_MAX_BEARING_ACCURACY_DEGREES,
                defaults.normalMaxBearingAccuracyDegrees
            ),
            slowMaxAccuracyMeters = preferences.getFloat(
                KEY_SLOW_MAX_ACCURACY_METERS,
                defaults.slowMaxAccuracyMeters
            ),
            slowMaxBearingAccuracyDegrees = preferences.getFloat(
                KEY_SLOW_MAX_BEARING_ACCURACY_DEGREES,
                defaults.slowMaxBearingAccuracyDegrees
            ),
            slowMinDisplacementMeters = preferences.getFloat(
                KEY_SLOW_MIN_DISPLACEMENT_METERS,
                defaults.slowMinDisplacementMeters
            )
        )

        // Validation covers the combined object, and failure returns the full default set rather
        // than repairing single fields. For example, a stored slow floor of 2.0 beside an absent
        // normal floor (default 1.5) breaks the ordering rule, so every stored value is ignored.
        return if (GnssCourseFilterSettings.isValid(storedSettings)) {
            storedSettings
        } else {
            defaults
        }
    }

    @Synchronized
    fun saveSettings(
        context: Context,
        settings: GnssCourseFilterSettings
    ): Boolean {
        // Invalid settings are rejected before anything is written, so the file keeps its previous
        // values and the caller gets false.
        if (!GnssCourseFilterSettings.isValid(settings)) {
            return false
        }

        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )

        // All seven puts go into one edit; commit writes synchronously and returns whether the
        // write succeeded, which becomes this method's result.
        return preferences.edit()
            .putFloat(KEY_NORMAL_MIN_SPEED_KMH, settings.normalMinSpeedKmh)
            .putFloat(KEY_SLOW_MIN_SPEED_KMH, settings.slowMinSpeedKmh)
            .putFloat(KEY_NORMAL_MAX_ACCURACY_METERS, settings.normalMaxAccuracyMeters)
            .putFloat(
                KEY_NORMAL_MAX_BEARING_ACCURACY_DEGREES,
                settings.normalMaxBearingAccuracyDegrees
            )
            .putFloat(KEY_SLOW_MAX_ACCURACY_METERS, settings.slowMaxAccuracyMeters)
            .putFloat(
                KEY_SLOW_MAX_BEARING_ACCURACY_DEGREES,
                settings.slowMaxBearingAccuracyDegrees
            )
            .putFloat(KEY_SLOW_MIN_DISPLACEMENT_METERS, settings.slowMinDisplacementMeters)
            .commit()
    }

    @Synchronized
    fun resetToDefaults(context: Context): GnssCourseFilterSettings {
        val defaults = GnssCourseFilterSettings.defaults()

        // Clearing removes every key in this file, so later reads fall back to the defaults field
        // by field.
        context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )
            .edit()
            .clear()
            .commit()

        return defaults
    }
}
