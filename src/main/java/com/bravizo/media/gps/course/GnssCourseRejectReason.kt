/*
 * Lists the outcomes of course filtering: NONE alongside the individual rejection causes.
 */
package com.bravizo.media.gps.course

enum class GnssCourseRejectReason {
    NONE,
    NO_BEARING,
    NO_SPEED,
    NO_ACCURACY,
    LOW_SPEED,
    BAD_ACCURACY,
    BAD_BEARING_ACCURACY,
    NO_COORDINATES,
    MISSING_BEARING_ACCURACY_DISPLACEMENT_NOT_CONFIRMED,
    SLOW_DISPLACEMENT_NOT_CONFIRMED
}
