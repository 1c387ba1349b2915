/*
 * Parses the echoed frame of an ack and reports its id as four-digit hex; for a 0x3DC echo it also
 * reads a little-endian unsigned 32-bit time from data bytes 29–32.
 */
package com.bravizo.media.usb

/**
 * Разбор эха кадра из ответа ПУ для диагностики.
 */
internal object UsbAckDiagnostics {
    fun parse(response: AckResponse): UsbAckEchoDiagnostics? {
        // Returns null when the echo does not parse as a frame.
        val frame = UsbProtocol.tryParseProtoFrame(response.echoedFrame) ?: return null
        // The 33-byte minimum covers offsets 29–32; shorter data yields null.
        val packet3DCUnixTimeSeconds = if (
            frame.id == UsbConstants.packet3DCId &&
            frame.data.size >= PACKET_3DC_DATA_LENGTH
        ) {
            frame.data.readUInt32LittleEndian(PACKET_3DC_UNIX_TIME_OFFSET)
        } else {
            null
        }
        return UsbAckEchoDiagnostics(
            echoedFrameIdHex = "0x%04X".format(frame.id.toInt()),
            packet3DCUnixTimeSeconds = packet3DCUnixTimeSeconds,
        )
    }

    private const val PACKET_3DC_UNIX_TIME_OFFSET: Int = 29
    private const val PACKET_3DC_DATA_LENGTH: Int = 33

    /**
     * Masking each byte with 0xFF stops sign extension, keeping the result within 0..4294967295.
     */
    private fun ByteArray.readUInt32LittleEndian(offset: Int): Long =
        (this[offset].toLong() and 0xFF) or
            ((this[offset + 1].toLong() and 0xFF) shl 8) or
            ((this[offset + 2].toLong() and 0xFF) shl 16) or
            ((this[offset + 3].toLong() and 0xFF) shl 24)
}
