/*
 * Enumerates USB link phases, including permission steps and an error state.
 */
package com.bravizo.media.model

enum class UsbConnectionState {
    DISCONNECTED,
    SEARCHING,
    PERMISSION_REQUIRED,
    PERMISSION_REQUESTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
