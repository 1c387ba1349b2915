/*
 * Holds the current course: the bearing, its USB compass code and label, the raw input, the filter
 * settings and how the course was chosen.
 */
package com.bravizo.media.model

import com.bravizo.media.gps.GnssCourseCodec
import com.bravizo.media.gps.course.GnssCourseDecisionMode
import com.bravizo.media.gps.course.GnssCourseFilterSettings
import com.bravizo.media.gps.course.GnssCourseRawData
import com.bravizo.media.gps.course.GnssCourseRejectReason

/**
 * The defaults describe a state with no bearing yet: the north code and label, hasBearing false,
 * DEFAULT_NORTH mode and no reject reason, so a fresh instance reports north.
 */
data class GnssCourseState(
    val bearingDegrees: Float? = null,
    val usbCompassCode: Int = GnssCourseCodec.NORTH_USB_CODE, // Север по умолчанию
    val directionLabel: String = GnssCourseCodec.NORTH_LABEL,
    val lastUpdateTime: String? = null,
    val hasBearing: Boolean = false, // Есть ли актуальные данные о курсе
    val rawData: GnssCourseRawData? = null, // Сырые данные для расчёта
    val decisionMode: GnssCourseDecisionMode = GnssCourseDecisionMode.DEFAULT_NORTH,
    val rejectReason: GnssCourseRejectReason = GnssCourseRejectReason.NONE,
    val filterSettings: GnssCourseFilterSettings = GnssCourseFilterSettings()
)
