package com.bravizo.media.storage

/**
 * Данные снимка состояния.
 */
data class UsbAndroidSnapshotData(
    val isValid: Boolean = false,
    val payload: ByteArray = ByteArray(256),
    val lastReceiveSucceeded: Boolean = false,
    val lastReceiveTimestamp: String? = null
)
