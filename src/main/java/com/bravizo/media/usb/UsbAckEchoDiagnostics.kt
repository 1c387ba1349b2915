package com.bravizo.media.usb

/**
 * Диагностика эха кадра из ответа ПУ. Поле [packet3DCUnixTimeSeconds] заполняется только
 * для эха кадра 0x3DC.
 */
internal data class UsbAckEchoDiagnostics(
    /** ID эхо-кадра в hex, например `0x03DC`. */
    val echoedFrameIdHex: String,
    /** Unix-секунды из эха, если оно относится к пакету синхронизации времени 0x3DC. */
    val packet3DCUnixTimeSeconds: Long?,
)
