/*
 * Reports the media subsystem to the shared state repository as initialized; no other media work
 * is done here.
 */
package com.bravizo.media.media

import com.bravizo.media.model.SubsystemId
import com.bravizo.media.model.SubsystemState
import com.bravizo.media.model.SubsystemStatus
import com.bravizo.media.model.SystemStateRepository

class MediaSubsystem {
    fun initialize() {
        // The stored state has lastError left as null.
        SystemStateRepository.setSubsystemStatus(
            SubsystemId.MEDIA,
            SubsystemState(SubsystemStatus.INITIALIZED)
        )
    }
}
