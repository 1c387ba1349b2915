package com.bravizo.media.gps.course

/**
 * How the course filter reached its bearing: MainActivity names every value in an exhaustive when.
 */
enum class GnssCourseDecisionMode {
    DEFAULT_NORTH,
    NORMAL_MOVEMENT,
    SLOW_CONFIRMED_MOVEMENT,
    HOLD_LAST_COURSE
}
