/*
 * Passes all twelve arguments unchanged to buildSectionedPacket with internal id 0x5B, so the byte
 * layout, truncation and text encoding all come from that function and PacketTextCodec.
 */
package com.bravizo.media.usb

/**
 * Секционированный текстовый пакет `0x3DD`: заголовок и четыре строки, каждая со своей иконкой.
 */
internal object Packet3DDBuilder {
    /**
     * Each text is cut to 21 characters before encoding, so only a character outside printable
     * ASCII and Cyrillic can throw, as IllegalStateException.
     */
    fun build(
        attention: Boolean = false,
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
    ): ByteArray = buildSectionedPacket(
        internalId = 0x5B,
        attention = attention,
        title = title,
        iconTitle = iconTitle,
        line1 = line1,
        icon1 = icon1,
        line2 = line2,
        icon2 = icon2,
        line3 = line3,
        icon3 = icon3,
        line4 = line4,
        icon4 = icon4
    )
}
