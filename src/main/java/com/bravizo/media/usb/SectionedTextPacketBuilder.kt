/*
 * Builds a four-byte header (length, internal id, zero, attention flag), then appends five text
 * sections in fixed order, title first.
 */
package com.bravizo.media.usb

private const val MAX_SECTION_TEXT_LENGTH: Int = 21

/**
 * Собирает секционированный текстовый пакет: заголовок и четыре строки, каждая со своей иконкой.
 * Первый байт — длина пакета без него самого.
 */
fun buildSectionedPacket(
    internalId: Int,
    attention: Boolean,
    title: String,
    iconTitle: Byte,
    line1: String,
    icon1: Byte,
    line2: String,
    icon2: Byte,
    line3: String,
    icon3: Byte,
    line4: String,
    icon4: Byte
): ByteArray {
    val payload = ArrayList<Byte>(128)
    // Placeholder, overwritten once every section is appended.
    payload += 0x00
    payload += internalId.toByte()
    payload += 0x00
    payload += if (attention) 0x01 else 0x00

    appendTextSection(payload, title, iconTitle)
    appendTextSection(payload, line1, icon1)
    appendTextSection(payload, line2, icon2)
    appendTextSection(payload, line3, icon3)
    appendTextSection(payload, line4, icon4)

    // Example: all five texts empty gives 4 + 5×3 = 19 bytes, so byte 0 is 18.
    payload[0] = (payload.size - 1).toByte()
    return payload.toByteArray()
}

private fun appendTextSection(target: MutableList<Byte>, text: String, icon: Byte) {
    val normalized = text.take(MAX_SECTION_TEXT_LENGTH)
    val encoded = PacketTextCodec.encodeText(normalized)
    // The section length counts the icon, the flag and the encoded text, but not itself: "AB"
    // encodes to 4 bytes, giving 6.
    target += (encoded.size + 2).toByte()
    target += icon
    // The flag is 1 when the text reached 21 characters, whether or not it was cut.
    target += if (normalized.length == MAX_SECTION_TEXT_LENGTH) 0x01 else 0x00
    target.addAll(encoded.toList())
}
