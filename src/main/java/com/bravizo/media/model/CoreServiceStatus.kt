/*
 * Lifecycle states of the core service, including a separate error state.
 */
package com.bravizo.media.model

enum class CoreServiceStatus {
    STOPPED,
    STARTING,
    RUNNING,
    ERROR
}
