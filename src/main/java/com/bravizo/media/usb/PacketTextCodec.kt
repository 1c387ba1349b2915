package com.bravizo.media.usb

/**
 * Кодировщик текстовых полей ProtoUSB в байтовые массивы для пакетов `0x3DA`, `0x3DB`, `0x3DD`.
 *
 * ProtoUSB поддерживает печатный ASCII (0x20–0x7E) и кириллицу (0x400–0x4FF). Для каждого
 * допустимого символа возвращается пара байтов: `0x00/0x04 + код`. Символы вне поддерживаемых
 * диапазонов — ошибка генерации, а не silent-drop.
 */
internal object PacketTextCodec {
    /** Максимальная длина текстового поля в символах. */
    const val MAX_TEXT_LENGTH = 21

    /** Кодирует [text] в байты ProtoUSB: печатный ASCII (0x20–0x7E) -> `[0x00, code]`,
     * кириллица (0x400–0x4FF) -> `[0x04, младший байт кода]`. Другие символы — ошибка.
     *
     * @throws IllegalArgumentException если длина строки больше [MAX_TEXT_LENGTH]
     * @throws IllegalStateException при наличии неподдерживаемого символа
     */
    fun encodeText(text: String): ByteArray {
        // The message text hard-codes 21, so it must change together with MAX_TEXT_LENGTH.
        require(text.length <= MAX_TEXT_LENGTH) {
            "Длина текстового поля ${text.length} превышает допустимый предел 21 символ."
        }
        val bytes = ArrayList<Byte>(text.length * 2)
        // Each accepted character becomes exactly two bytes, so the output is text.length × 2
        // bytes, at most 42. Empty text gives an empty array.
        text.forEach { character ->
            when (character.code) {
                in 0x0020..0x007E -> {
                    bytes += 0x00
                    bytes += character.code.toByte()
                }
                in 0x0400..0x04FF -> {
                    bytes += 0x04
                    // Only the low byte of the code is kept, with 0x04 marking the Cyrillic block:
                    // U+0410 gives [0x04, 0x10].
                    bytes += character.code.toByte()
                }
                else -> error(
                    "Недопустимый символ U+${character.code.toString(16).uppercase()} в текстовом поле ProtoUSB."
                )
            }
        }
        return bytes.toByteArray()
    }
}
