/*
 * Holds one process-wide snapshot record behind a lock. Updates and reads both copy the payload
 * array, so callers never share the stored bytes. Before any update, reads return the defaults:
 * invalid, 256 zero bytes, no timestamp.
 */
package com.bravizo.media.storage

/**
 * Хранилище снимка состояния.
 */
object UsbAndroidSnapshotRepository {
    private var data = UsbAndroidSnapshotData()

    @Synchronized
    fun getData(): UsbAndroidSnapshotData {
        return data.copy(payload = data.payload.copyOf())
    }

    @Synchronized
    fun updateSnapshot(
        isValid: Boolean,
        payload: ByteArray,
        lastReceiveSucceeded: Boolean,
        lastReceiveTimestamp: String?
    ) {
        // The record is replaced whole rather than edited, and the payload is stored at whatever
        // length it arrives, without a check.
        data = UsbAndroidSnapshotData(
            isValid = isValid,
            payload = payload.copyOf(),
            lastReceiveSucceeded = lastReceiveSucceeded,
            lastReceiveTimestamp = lastReceiveTimestamp
        )
    }
}
