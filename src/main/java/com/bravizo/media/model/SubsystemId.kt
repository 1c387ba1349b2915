/*
 * Keys for the per-subsystem states in BravizoSystemState.subsystemStates.
 */
package com.bravizo.media.model

enum class SubsystemId {
    GPS,
    USB,
    MEDIA,
    NAVIGATION
}
