/*
 * Holds a USB transport snapshot in read-only properties, whose defaults mean disconnected, no
 * permission, no device, description or error.
 */
package com.bravizo.media.usb

import com.bravizo.media.model.UsbConnectionState

data class UsbTransportStatus(
    val connectionState: UsbConnectionState = UsbConnectionState.DISCONNECTED,
    val isPermissionGranted: Boolean = false,
    val isDeviceAttached: Boolean = false,
    val deviceDescription: String? = null,
    val lastError: String? = null,
)
