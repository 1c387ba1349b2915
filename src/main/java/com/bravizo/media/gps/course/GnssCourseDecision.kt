package com.bravizo.media.gps.course

/**
 * acceptedBearingDegrees is null only with DEFAULT_NORTH; rejectReason is NONE only when the fix
 * itself was accepted.
 */
data class GnssCourseDecision(
    val rawData: GnssCourseRawData,
    val acceptedBearingDegrees: Float?,
    val mode: GnssCourseDecisionMode,
    val rejectReason: GnssCourseRejectReason
)
