/*
 * Turns raw USB bytes into finished messages by keeping unparsed input in one byte list that
 * append grows and the parse loop consumes from the front. The loop dispatches on the first byte:
 * a status value goes to tryConsumeAck, the signature to tryConsumeProtoFrame, and anything else
 * is dropped with a warning. append and reset lock the instance, so buffer changes from two
 * threads never interleave.
 */
package com.bravizo.media.usb

/**
 * Потоковый разборщик входящего USB-потока.
 *
 * Parser обрабатывает сырой поток ACK/ProtoUSB, хранит внутри себя
 * неполные куски сообщений и возвращает только готовые внешним слоям
 * события: принятые ProtoUSB-кадры, ACK-ответы и предупреждения
 * ресинхронизации.
 */
class UsbStreamParser {
    /** Накопленный буфер нераспарсенного потока протокола. */
    private val buffer = mutableListOf<Byte>()

    /**
     * Добавляет новые байты реального потока и возвращает все сообщения,
     * которые удалось завершить после этой порции данных.
     */
    @Synchronized
    fun append(data: ByteArray): List<UsbIncomingMessage> {
        // Bytes are added before parsing, so a frame split across several USB reads is finished by
        // whichever call supplies its last byte.
        buffer += data.toList()
        return parseBufferedMessages()
    }

    /** Сбрасывает остаток неполного кадра. */
    @Synchronized
    fun reset() {
        buffer.clear()
    }

    private fun parseBufferedMessages(): List<UsbIncomingMessage> {
        val events = mutableListOf<UsbIncomingMessage>()

        // Each pass either stops for more data or removes at least one byte, so the loop always
        // ends, leaving only an unfinished message start in the buffer.
        while (buffer.isNotEmpty()) {
            val first = buffer[0]

            when {
                // A leading 0x00 or 0x01 is always tried as an ACK status before any signature
                // check.
                isAckStart(first) -> {
                    // STATUS-байт и следующий ProtoUSB-кадр разбираются как один блок.
                    val outcome = tryConsumeAck()
                    if (outcome.isNeedMoreData) break
                    events += outcome.messages
                }

                isMagicStart() -> {
                    val outcome = tryConsumeProtoFrame()
                    if (outcome.isNeedMoreData) break
                    events += outcome.messages
                }

                else -> {
                    // Each unmatched byte costs one warning, so five bytes of noise before a
                    // signature yield five warnings.
                    val invalidByte = dropFirstByte()
                    events += UsbIncomingMessage.ParserWarning(
                        "Из входящего потока отброшен байт ${"%02X".format(invalidByte.toInt() and 0xFF)} до сигнатуры ProtoUSB."
                    )
                }
            }
        }

        return events
    }

    private fun tryConsumeAck(): ParseOutcome {
        // STATUS + ProtoHeader + CRC32 = минимум 11 байт.
        if (buffer.size < 11) return ParseOutcome.NEED_MORE_DATA

        // A status byte not followed by the signature loses only that byte, and the scan resumes
        // at the next one, which may start a real frame.
        if (buffer[1] != UsbConstants.protoMagic1 || buffer[2] != UsbConstants.protoMagic2) {
            val invalidAckStart = dropFirstByte()
            return ParseOutcome.messages(
                UsbIncomingMessage.ParserWarning(
                    "Ожидался ACK-кадр, но после STATUS не найдено начало ProtoUSB. Отброшен байт ${"%02X".format(invalidAckStart.toInt() and 0xFF)}."
                )
            )
        }

        val dataLength = UsbProtocol.readUInt16LittleEndian(buffer.toByteArray(), offset = 5)
        // An impossible length also drops just one byte, so a false status byte cannot swallow the
        // data after it.
        if (dataLength > UsbConstants.maxProtoDataLength) {
            val invalidByte = dropFirstByte()
            return ParseOutcome.messages(
                UsbIncomingMessage.ParserWarning(
                    "В ACK обнаружена недопустимая длина $dataLength. Поток ресинхронизирован, отброшен байт ${"%02X".format(invalidByte.toInt() and 0xFF)}."
                )
            )
        }

        // The length sits at offset 5 because of the status byte; a 3-byte payload gives 14, and
        // with 12 bytes buffered the parser waits for more.
        val frameLength = dataLength + 11
        if (buffer.size < frameLength) return ParseOutcome.NEED_MORE_DATA

        // The whole block leaves the buffer before tryParseAck runs, so if that returns null all
        // of it is discarded rather than one byte.
        val ackBytes = removeBytes(frameLength)
        val ackResponse = UsbProtocol.tryParseAck(ackBytes)

        return if (ackResponse != null) {
            ParseOutcome.messages(UsbIncomingMessage.Ack(ackResponse))
        } else {
            ParseOutcome.messages(
                UsbIncomingMessage.ParserWarning(
                    "Не удалось разобрать ACK-кадр даже после полного дочитывания."
                )
            )
        }
    }

    private fun tryConsumeProtoFrame(): ParseOutcome {
        // Нужен полный заголовок: сигнатура, ID и длина DATA.
        if (buffer.size < UsbConstants.protoHeaderLength) return ParseOutcome.NEED_MORE_DATA

        // buffer[0] already matched in isMagicStart; if the second byte breaks the signature, only
        // the first is dropped and the scan restarts.
        if (buffer[1] != UsbConstants.protoMagic2) {
            val invalidByte = dropFirstByte()
            return ParseOutcome.messages(
                UsbIncomingMessage.ParserWarning(
                    "Сигнатура ProtoUSB нарушена. Отброшен байт ${"%02X".format(invalidByte.toInt() and 0xFF)}."
                )
            )
        }

        val dataLength = UsbProtocol.readUInt16LittleEndian(buffer.toByteArray(), offset = 4)
        // As in the ACK path, only one byte goes, so a real frame starting inside the bogus header
        // can still be found.
        if (dataLength > UsbConstants.maxProtoDataLength) {
            dropFirstByte()
            return ParseOutcome.messages(
                UsbIncomingMessage.ParserWarning(
                    "Во входящем ProtoUSB-кадре обнаружена недопустимая длина $dataLength. Выполнена ресинхронизация."
                )
            )
        }

        val frameLength = dataLength + UsbConstants.protoFrameBaseLength
        if (buffer.size < frameLength) return ParseOutcome.NEED_MORE_DATA

        // A frame failing the CRC or format check is removed whole, then reported with the ID read
        // from its header.
        val frameBytes = removeBytes(frameLength)
        val frame = UsbProtocol.tryParseProtoFrame(frameBytes)

        return if (frame != null) {
            ParseOutcome.messages(UsbIncomingMessage.Frame(frame))
        } else {
            ParseOutcome.messages(
                UsbIncomingMessage.ParserWarning(
                    "CRC или формат входящего ProtoUSB-кадра некорректны. ID=${
                        if (frameBytes.size >= 4) UsbProtocol.readUInt16LittleEndian(frameBytes, 2) else -1
                    }, поток продолжит работу."
                )
            )
        }
    }

    private fun isAckStart(first: Byte): Boolean {
        return first == 0x00.toByte() || first == 0x01.toByte()
    }

    /**
     * A lone 0xA5 at the end of the buffer may start a frame whose 0x5A has not arrived yet, so it
     * is kept.
     */
    private fun isMagicStart(): Boolean {
        return buffer[0] == UsbConstants.protoMagic1 && (buffer.size == 1 || buffer[1] == UsbConstants.protoMagic2)
    }

    private fun dropFirstByte(): Byte = buffer.removeAt(0)

    private fun removeBytes(count: Int): ByteArray {
        val result = ByteArray(count)
        repeat(count) { index ->
            result[index] = buffer.removeAt(0)
        }
        return result
    }

    private fun List<Byte>.toByteArray(): ByteArray {
        return ByteArray(size) { index -> this[index] }
    }

    /**
     * Has only two shapes: the shared NEED_MORE_DATA, which carries no messages and ends the parse
     * loop, or a finished list of messages.
     */
    private class ParseOutcome private constructor(
        val messages: List<UsbIncomingMessage>,
        val isNeedMoreData: Boolean
    ) {
        companion object {
            val NEED_MORE_DATA = ParseOutcome(emptyList(), isNeedMoreData = true)

            fun messages(vararg messages: UsbIncomingMessage): ParseOutcome =
                ParseOutcome(messages.toList(), isNeedMoreData = false)
        }
    }
}
