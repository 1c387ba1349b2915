/*
 * Keeps one process-wide BravizoSystemState snapshot covering time, service and boot-receiver
 * status, subsystem states, GNSS course, USB diagnostics and the last error. Every mutator is
 * synchronized on this object and swaps in a copy with one part changed, so getState returns a
 * whole snapshot rather than a half-applied update. The time fields change only when refreshTime
 * is called.
 */
package com.bravizo.media.model

import com.bravizo.media.gps.course.GnssCourseFilterSettings

object SystemStateRepository {

    /**
     * Built when the object is first accessed, so the time strings hold the moment of that first
     * access until refreshTime runs.
     */
    private var state = BravizoSystemState(
        utcDateTime = SystemTimeProvider.getUtcDateTime(),
        utcOffsetMinutes = SystemTimeProvider.getUtcOffsetMinutes(),
        localDateTime = SystemTimeProvider.getLocalDateTime(),
        coreServiceStatus = CoreServiceStatus.STOPPED,
        bootReceiverStatus = BootReceiverStatus.NOT_TRIGGERED,
        subsystemStates = initialSubsystemStates(),
        gnssCourse = GnssCourseState(),
        usbDiagnostics = UsbDiagnosticsState(),
        lastError = null
    )

    @Synchronized
    fun getState(): BravizoSystemState = state

    @Synchronized
    fun refreshTime() {
        state = state.copy(
            utcDateTime = SystemTimeProvider.getUtcDateTime(),
            utcOffsetMinutes = SystemTimeProvider.getUtcOffsetMinutes(),
            localDateTime = SystemTimeProvider.getLocalDateTime()
        )
    }

    @Synchronized
    fun setCoreServiceStatus(status: CoreServiceStatus) {
        state = state.copy(coreServiceStatus = status)
    }

    @Synchronized
    fun setBootReceiverStatus(status: BootReceiverStatus) {
        state = state.copy(bootReceiverStatus = status)
    }

    @Synchronized
    fun setSubsystemStatus(id: SubsystemId, stateValue: SubsystemState) {
        // Map plus a pair builds a new map with that key added or replaced, leaving the previous
        // snapshot's map unchanged.
        state = state.copy(
            subsystemStates = state.subsystemStates + (id to stateValue)
        )
    }

    @Synchronized
    fun setGnssCourseState(courseState: GnssCourseState) {
        state = state.copy(gnssCourse = courseState)
    }

    @Synchronized
    fun setGnssCourseFilterSettings(settings: GnssCourseFilterSettings) {
        // Only filterSettings changes; every other course field carries over from the current
        // snapshot.
        state = state.copy(
            gnssCourse = state.gnssCourse.copy(filterSettings = settings)
        )
    }


    /**
     * The transform runs while the lock is held, so other callers wait until it returns.
     */
    @Synchronized
    fun updateUsbDiagnostics(transform: (UsbDiagnosticsState) -> UsbDiagnosticsState) {
        state = state.copy(
            usbDiagnostics = transform(state.usbDiagnostics)
        )
    }

    @Synchronized
    fun setLastError(error: String?) {
        state = state.copy(lastError = error)
    }

    /**
     * Each SubsystemId starts as NOT_IMPLEMENTED, so the map has a key for every enum entry before
     * any setter runs.
     */
    private fun initialSubsystemStates(): Map<SubsystemId, SubsystemState> =
        SubsystemId.entries.associateWith {
            SubsystemState(
                status = SubsystemStatus.NOT_IMPLEMENTED
            )
        }
}
