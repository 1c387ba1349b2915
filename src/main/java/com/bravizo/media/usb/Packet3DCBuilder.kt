package com.bravizo.media.usb

import com.bravizo.media.model.SystemTimeProvider

/**
 * Пакет `0x3DC`: синхронизация ПУ — код компаса, смещение UTC и Unix-время.
 *
 * Длина фиксирована — 33 байта; незаполненные байты равны 0xFF.
 */
internal object Packet3DCBuilder {
    fun build(compassCode: Byte): ByteArray {
        // Bytes 12–23 are never written, so they stay 0xFF.
        val packet = ByteArray(33) { 0xFF.toByte() }
        packet[0] = 0x1A
        packet[1] = 0x4D
        packet[2] = 0x00
        packet[3] = 0x00
        packet[4] = 0x00
        packet[5] = 0x01
        packet[6] = 0x01
        packet[7] = 0x01
        packet[8] = 0x01
        packet[9] = 0x00
        packet[10] = 0x01
        packet[11] = 0x04
        packet[24] = 0x01
        packet[25] = 0x00
        packet[26] = compassCode
        // Смещение UTC в минутах, little-endian
        val utcOffsetMinutes = SystemTimeProvider.getUtcOffsetMinutesShort().toInt()
        // A negative offset is written in 16-bit two's complement: −180 gives 0x4C, 0xFF.
        packet[27] = (utcOffsetMinutes and 0xFF).toByte()
        packet[28] = ((utcOffsetMinutes shr 8) and 0xFF).toByte()
        // Unix-время в секундах, uint32 little-endian
        val unixTimeSeconds = SystemTimeProvider.getUnixTimeSeconds().toLong()
        // Only the low 32 bits of the seconds value go into the frame.
        packet[29] = (unixTimeSeconds and 0xFF).toByte()
        packet[30] = ((unixTimeSeconds shr 8) and 0xFF).toByte()
        packet[31] = ((unixTimeSeconds shr 16) and 0xFF).toByte()
        packet[32] = ((unixTimeSeconds shr 24) and 0xFF).toByte()
        return packet
    }
}
