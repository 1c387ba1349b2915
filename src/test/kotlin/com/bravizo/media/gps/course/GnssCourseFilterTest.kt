/*
 * Unit tests of GnssCourseFilter against default GnssCourseFilterSettings. Within a test one
 * filter keeps its anchor and last accepted bearing across evaluate calls, so the order of calls
 * matters. By default the fix helper builds a normal-tier fix: 20 km/h, bearing 90, accuracy 3 m
 * and bearing accuracy 5°, at latitude 55.0. The tests cover each reject reason, both tiers'
 * limits and displacement rule, and holding and resetting the course.
 */
package com.bravizo.media.gps.course

import org.junit.Assert.assertEquals
import org.junit.Test

class GnssCourseFilterTest {
    /**
     * JUnit creates a new test class instance for each test, so every test starts with an empty
     * filter.
     */
    private val filter = GnssCourseFilter()
    private val settings = GnssCourseFilterSettings()

    /** About 1.1 m of latitude for each step. */
    private fun fix(
        speedKmh: Float? = 20f,
        bearing: Float? = 90f,
        accuracy: Float? = 3f,
        bearingAccuracy: Float? = 5f,
        northSteps: Int? = 0
    ) = GnssCourseRawData(
        latitude = northSteps?.let { 55.0 + it * 0.00001 },
        longitude = northSteps?.let { 37.0 },
        bearingDegrees = bearing,
        speedMetersPerSecond = speedKmh?.div(GnssCourseRawData.METERS_PER_SECOND_TO_KMH),
        accuracyMeters = accuracy,
        bearingAccuracyDegrees = bearingAccuracy
    )

    private fun reasonFor(rawData: GnssCourseRawData) = filter.evaluate(rawData, settings).rejectReason

    @Test
    fun `a fix without bearing, speed or accuracy is refused for that`() {
        assertEquals(GnssCourseRejectReason.NO_BEARING, reasonFor(fix(bearing = null)))
        assertEquals(GnssCourseRejectReason.NO_SPEED, reasonFor(fix(speedKmh = null)))
        assertEquals(GnssCourseRejectReason.NO_ACCURACY, reasonFor(fix(accuracy = null)))
        // LOW_SPEED here shows that 0.29 km/h lies under the default slowMinSpeedKmh.
        assertEquals(GnssCourseRejectReason.LOW_SPEED, reasonFor(fix(speedKmh = 0.29f)))
    }

    @Test
    fun `the normal tier checks its accuracies and needs no displacement`() {
        // 5.1 m and 25.1° are just over the normal limits. The accepted fix below uses exactly 5 m
        // and 25°, so the limits themselves pass.
        assertEquals(GnssCourseRejectReason.BAD_ACCURACY, reasonFor(fix(accuracy = 5.1f)))
        assertEquals(GnssCourseRejectReason.BAD_BEARING_ACCURACY, reasonFor(fix(bearingAccuracy = 25.1f)))

        val decision = filter.evaluate(fix(accuracy = 5f, bearingAccuracy = 25f), settings)
        assertEquals(GnssCourseDecisionMode.NORMAL_MOVEMENT, decision.mode)
        assertEquals(90f, decision.acceptedBearingDegrees)
        assertEquals(GnssCourseRejectReason.NONE, decision.rejectReason)
    }

    @Test
    fun `the slow tier has tighter accuracies and needs displacement from the last accepted position`() {
        // At 1 km/h the slow tier applies, where 3.1 m and 21° already fail. The anchor was set at
        // step 0 by the first fix with coordinates, so step 2, about 2.2 m away, falls short of
        // the displacement.
        assertEquals(GnssCourseRejectReason.BAD_ACCURACY, reasonFor(fix(speedKmh = 1f, accuracy = 3.1f)))
        assertEquals(GnssCourseRejectReason.BAD_BEARING_ACCURACY, reasonFor(fix(speedKmh = 1f, bearingAccuracy = 21f)))
        assertEquals(GnssCourseRejectReason.NO_COORDINATES, reasonFor(fix(speedKmh = 1f, northSteps = null)))
        assertEquals(GnssCourseRejectReason.SLOW_DISPLACEMENT_NOT_CONFIRMED, reasonFor(fix(speedKmh = 1f, northSteps = 2)))

        // Step 3, about 3.3 m from the anchor, is far enough, and the fix is accepted with its own
        // bearing.
        val decision = filter.evaluate(fix(speedKmh = 1f, bearing = 45f, northSteps = 3), settings)
        assertEquals(GnssCourseDecisionMode.SLOW_CONFIRMED_MOVEMENT, decision.mode)
        assertEquals(45f, decision.acceptedBearingDegrees)

        // The anchor moved to the accepted fix: 2 steps on are too few again.
        assertEquals(GnssCourseRejectReason.SLOW_DISPLACEMENT_NOT_CONFIRMED, reasonFor(fix(speedKmh = 1f, northSteps = 5)))
    }

    @Test
    fun `a fix without bearing accuracy is taken only once its displacement is confirmed`() {
        // Without bearing accuracy even a 20 km/h fix needs displacement. With no coordinates it
        // is refused as NO_COORDINATES, and no anchor is set. Step 0 sets the anchor and lies 0 m
        // from it. Step 3, about 3.3 m away, is accepted.
        assertEquals(GnssCourseRejectReason.NO_COORDINATES, reasonFor(fix(bearingAccuracy = null, northSteps = null)))
        assertEquals(
            GnssCourseRejectReason.MISSING_BEARING_ACCURACY_DISPLACEMENT_NOT_CONFIRMED,
            reasonFor(fix(bearingAccuracy = null, northSteps = 0))
        )
        assertEquals(GnssCourseRejectReason.NONE, reasonFor(fix(bearingAccuracy = null, northSteps = 3)))
    }

    @Test
    fun `a refused fix holds the last accepted course until reset, then falls back to north`() {
        // With nothing accepted yet, a rejection gives DEFAULT_NORTH. Accepting 120 then makes a
        // later LOW_SPEED rejection hold 120 instead of its own 300.
        assertEquals(GnssCourseDecisionMode.DEFAULT_NORTH, filter.evaluate(fix(bearing = null), settings).mode)
        filter.evaluate(fix(bearing = 120f), settings)

        val held = filter.evaluate(fix(speedKmh = 0.1f, bearing = 300f), settings)
        assertEquals(GnssCourseDecisionMode.HOLD_LAST_COURSE, held.mode)
        assertEquals(120f, held.acceptedBearingDegrees)
        assertEquals(GnssCourseRejectReason.LOW_SPEED, held.rejectReason)

        // reset clears the held bearing, so the next rejected fix is back to north with a null
        // bearing.
        filter.reset()
        val afterReset = filter.evaluate(fix(speedKmh = 0.1f), settings)
        assertEquals(GnssCourseDecisionMode.DEFAULT_NORTH, afterReset.mode)
        assertEquals(null, afterReset.acceptedBearingDegrees)
    }
}
