package com.bravizo.media.usb

/**
 * Результат разбора одного ProtoUSB-кадра.
 *
 * @property id идентификатор кадра (например, `0x3DC`)
 * @property length значение поля длины кадра
 * @property data полезная нагрузка кадра
 * @property crc32 контрольная сумма кадра
 * @property rawFrame полный сырой кадр
 */
data class ProtoFrame(
    val id: UShort,
    val length: Int,
    val data: ByteArray,
    val crc32: UInt,
    val rawFrame: ByteArray,
)
