/*
 * Statuses a subsystem reports, from not implemented to initialized or error.
 */
package com.bravizo.media.model

enum class SubsystemStatus {
    NOT_IMPLEMENTED,
    INITIALIZED,
    ERROR
}
