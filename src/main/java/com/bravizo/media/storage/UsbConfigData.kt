package com.bravizo.media.storage

/**
 * Данные блока конфигурации.
 */
data class UsbConfigData(
    val isValid: Boolean = false,
    val payload: ByteArray = ByteArray(116),
    val lastReceiveSucceeded: Boolean = false,
    val lastReceiveTimestamp: String? = null
)
