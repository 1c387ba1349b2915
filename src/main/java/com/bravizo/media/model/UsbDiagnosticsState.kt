/*
 * Collects the USB link's connection phase, its permission and attach flags, and the most recent
 * acknowledgement, configuration, snapshot and incoming-frame details. Every field has a default,
 * so UsbDiagnosticsState() describes a disconnected, unpermitted, unattached device with no
 * recorded data, and SystemStateRepository replaces it through copies.
 */
package com.bravizo.media.model

data class UsbDiagnosticsState(
    val connectionState: UsbConnectionState = UsbConnectionState.DISCONNECTED,
    val isPermissionGranted: Boolean = false,
    val isDeviceAttached: Boolean = false,

    val deviceDescription: String? = null,

    val lastAckStatus: Int? = null,
    val lastAckTimestamp: String? = null,
    val lastAckEchoFrameIdHex: String? = null,
    val lastAck3DCUnixTimeSeconds: Long? = null,
    val lastAck3DCUnixTimeLocal: String? = null,
    val lastConfigTimestamp: String? = null,
    val lastConfigValidFlag: Int? = null,
    val lastAndroidSnapshotTimestamp: String? = null,
    val lastAndroidSnapshotValidFlag: Int? = null,
    val lastIncomingFrameIdHex: String? = null,
    val lastIncomingFrameHex: String? = null
)
