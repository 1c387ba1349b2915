/*
 * An immutable snapshot that combines the times, core service and boot receiver status,
 * per-subsystem states, course, USB diagnostics and the last error.
 */
package com.bravizo.media.model

data class BravizoSystemState(
    val utcDateTime: String,
    val utcOffsetMinutes: Int,
    val localDateTime: String,
    val coreServiceStatus: CoreServiceStatus,
    val bootReceiverStatus: BootReceiverStatus,
    val subsystemStates: Map<SubsystemId, SubsystemState>,
    val gnssCourse: GnssCourseState,
    val usbDiagnostics: UsbDiagnosticsState,
    val lastError: String?
)
