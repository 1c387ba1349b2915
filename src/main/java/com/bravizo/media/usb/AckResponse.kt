package com.bravizo.media.usb

/**
 * Ответ ПУ на отправленный кадр: код статуса и эхо кадра.
 *
 * @property status код ответа
 * @property echoedFrame байты эха отправленного кадра
 */
data class AckResponse(
    val status: Int,
    val echoedFrame: ByteArray,
)
