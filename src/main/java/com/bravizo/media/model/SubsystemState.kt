/*
 * A subsystem's status with an optional error message, which is null by default.
 */
package com.bravizo.media.model

data class SubsystemState(
    val status: SubsystemStatus,
    val lastError: String? = null
)
