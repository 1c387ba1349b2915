/*
 * Builds and checks ProtoUSB frames laid out as a two-byte signature, a 16-bit ID, a 16-bit data
 * length, the data and a CRC-32, with every multi-byte field little-endian. A frame from
 * buildFrame parses back through tryParseProtoFrame to the same ID and data. tryParseAck reads the
 * same layout behind one leading status byte. The parsers return null on any mismatch and need the
 * array to hold exactly one message, so a caller such as the stream parser cuts the bytes out
 * first.
 */
package com.bravizo.media.usb

import java.util.zip.CRC32

/**
 * Работа с форматом сообщений ProtoUSB без привязки к конкретному устройству.
 */
object UsbProtocol {

    /** Собирает кадр ProtoUSB с 16-битным ID и корректным CRC-32. */
    fun buildFrame(id: UShort, data: ByteArray): ByteArray {
        require(data.size <= UsbConstants.maxProtoDataLength) {
            "DATA длиной ${data.size} байт превышает допустимый предел 512."
        }

        // The array holds header, data and the 4-byte CRC written last; protoFrameBaseLength is
        // everything except the data.
        val frame = ByteArray(data.size + UsbConstants.protoFrameBaseLength)
        frame[0] = UsbConstants.protoMagic1
        frame[1] = UsbConstants.protoMagic2
        writeUInt16LittleEndian(frame, 2, id.toInt())
        writeUInt16LittleEndian(frame, 4, data.size)
        data.copyInto(frame, destinationOffset = UsbConstants.protoHeaderLength)

        // The CRC covers signature, ID, length and data but not its own 4 bytes, so the copy stops
        // just before the CRC slot.
        val crcInput = frame.copyOf(UsbConstants.protoHeaderLength + data.size)
        writeUInt32LittleEndian(frame, UsbConstants.protoHeaderLength + data.size, crc32(crcInput))

        return frame
    }

    fun crc32(data: ByteArray): UInt {
        val crc = CRC32()
        crc.update(data)
        return crc.value.toUInt()
    }

    fun tryParseProtoFrame(bytes: ByteArray): ProtoFrame? {
        if (bytes.size < UsbConstants.protoFrameBaseLength) return null
        if (bytes[0] != UsbConstants.protoMagic1 || bytes[1] != UsbConstants.protoMagic2) return null

        val dataLength = readUInt16LittleEndian(bytes, 4)
        if (dataLength > UsbConstants.maxProtoDataLength) return null

        val expectedLength = dataLength + UsbConstants.protoFrameBaseLength
        // Trailing bytes also fail: the array must be exactly one frame, which the stream parser
        // ensures by cutting frameLength bytes.
        if (bytes.size != expectedLength) return null

        val protocolId = readUInt16LittleEndian(bytes, 2).toUShort()
        val receivedCrc = readUInt32LittleEndian(bytes, UsbConstants.protoHeaderLength + dataLength)
        val calculatedCrc = crc32(bytes.copyOf(UsbConstants.protoHeaderLength + dataLength))
        if (receivedCrc != calculatedCrc) return null

        return ProtoFrame(
            id = protocolId,
            length = dataLength,
            data = bytes.copyOfRange(UsbConstants.protoHeaderLength, UsbConstants.protoHeaderLength + dataLength),
            crc32 = receivedCrc,
            rawFrame = bytes.copyOf()
        )
    }

    /**
     * An ACK is one status byte followed by a ProtoUSB frame, so every field offset is one larger
     * than in tryParseProtoFrame.
     */
    fun tryParseAck(bytes: ByteArray): AckResponse? {
        // 11 is the status byte, two signature bytes, two ID bytes, two length bytes and four CRC
        // bytes; a 3-byte payload needs exactly 14.
        if (bytes.size < 11) return null

        val status = bytes[0].toUByte().toInt()
        if (status != 0 && status != 1) return null

        if (bytes[1] != UsbConstants.protoMagic1 || bytes[2] != UsbConstants.protoMagic2) return null

        val dataLength = readUInt16LittleEndian(bytes, 5)
        if (dataLength > UsbConstants.maxProtoDataLength) return null

        val expectedLength = dataLength + 11
        if (bytes.size != expectedLength) return null

        // The echoed frame keeps everything after the status byte, ID and CRC included.
        return AckResponse(
            status = status,
            echoedFrame = bytes.copyOfRange(1, bytes.size)
        )
    }

    /**
     * Low byte first; toUByte stops sign extension, so bytes 0x34, 0x12 give 0x1234 and 0xFF, 0x00
     * gives 255, not -1.
     */
    fun readUInt16LittleEndian(bytes: ByteArray, offset: Int): Int {
        return (bytes[offset].toUByte().toInt()) or
            (bytes[offset + 1].toUByte().toInt() shl 8)
    }

    private fun readUInt32LittleEndian(bytes: ByteArray, offset: Int): UInt {
        return ((bytes[offset].toUByte().toLong()) or
            (bytes[offset + 1].toUByte().toLong() shl 8) or
            (bytes[offset + 2].toUByte().toLong() shl 16) or
            (bytes[offset + 3].toUByte().toLong() shl 24)).toUInt()
    }

    private fun writeUInt16LittleEndian(target: ByteArray, offset: Int, value: Int) {
        target[offset] = (value and 0xFF).toByte()
        target[offset + 1] = ((value shr 8) and 0xFF).toByte()
    }

    private fun writeUInt32LittleEndian(target: ByteArray, offset: Int, value: UInt) {
        // As a Long the value stays non-negative, so each shift and mask yields one byte, lowest
        // first.
        val unsignedValue = value.toLong()
        target[offset] = (unsignedValue and 0xFF).toByte()
        target[offset + 1] = ((unsignedValue shr 8) and 0xFF).toByte()
        target[offset + 2] = ((unsignedValue shr 16) and 0xFF).toByte()
        target[offset + 3] = ((unsignedValue shr 24) and 0xFF).toByte()
    }
}
