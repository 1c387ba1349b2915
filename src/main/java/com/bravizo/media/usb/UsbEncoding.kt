/*
 * Formats a byte array as space-separated, uppercase, two-digit hex, such as 0A FF. An empty array
 * gives <empty>.
 */
package com.bravizo.media.usb

object UsbEncoding {
    fun toHex(bytes: ByteArray): String {
        return if (bytes.isEmpty()) {
            "<empty>"
        } else {
            bytes.joinToString(separator = " ") { byte ->
                byte.toInt().and(0xFF).toString(16).uppercase().padStart(2, '0')
            }
        }
    }
}
