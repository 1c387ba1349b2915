/*
 * Holds one process-wide configuration record behind a lock. updateConfig stores a fresh record
 * with its own payload copy, and getData returns a copy with a copied payload. Until the first
 * update, reads give invalid, 116 zero bytes.
 */
package com.bravizo.media.storage

/**
 * Хранилище конфигурации.
 */
object UsbConfigRepository {
    private var data = UsbConfigData()

    @Synchronized
    fun getData(): UsbConfigData {
        return data.copy(payload = data.payload.copyOf())
    }

    @Synchronized
    fun updateConfig(
        isValid: Boolean,
        payload: ByteArray,
        lastReceiveSucceeded: Boolean,
        lastReceiveTimestamp: String?
    ) {
        data = UsbConfigData(
            isValid = isValid,
            payload = payload.copyOf(),
            lastReceiveSucceeded = lastReceiveSucceeded,
            lastReceiveTimestamp = lastReceiveTimestamp
        )
    }
}
