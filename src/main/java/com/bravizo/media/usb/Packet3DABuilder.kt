package com.bravizo.media.usb

/**
 * Пакет с названием улицы (`0x3DA`).
 *
 * Текст кодируется [PacketTextCodec] и ограничен [PacketTextCodec.MAX_TEXT_LENGTH] исходными символами.
 */
internal object Packet3DABuilder {
    /**
     * Формирует пакет `0x3DA` с названием улицы.
     *
     * @param streetName название улицы, усекается до [PacketTextCodec.MAX_TEXT_LENGTH] символов
     * @return байтовый массив пакета: заголовок из шести байтов и закодированный текст
     */
    fun build(streetName: String): ByteArray {
        // Truncating first means encodeText never fails on length. It can still throw on an
        // unsupported character.
        val text = streetName.take(PacketTextCodec.MAX_TEXT_LENGTH)
        val encodedText = PacketTextCodec.encodeText(text)
        val frame = ByteArray(encodedText.size + 6)
        // Byte 0 is the frame size minus itself. "Lenina" encodes to 12 bytes, giving an 18-byte
        // frame with byte 0 = 17 and byte 4 = 13.
        frame[0] = (encodedText.size + 5).toByte()
        frame[1] = 0x3B
        frame[2] = 0x00
        frame[3] = 0x00
        frame[4] = (encodedText.size + 1).toByte()
        // The flag is set whenever the text reaches the limit, whether or not anything was cut.
        frame[5] = if (text.length == PacketTextCodec.MAX_TEXT_LENGTH) 1 else 0
        encodedText.copyInto(frame, destinationOffset = 6)
        return frame
    }
}
