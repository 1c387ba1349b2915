/*
 * Wraps each incoming USB item as a parsed frame, an ACK or a parser warning.
 */
package com.bravizo.media.usb

sealed interface UsbIncomingMessage {
    data class Frame(val frame: ProtoFrame) : UsbIncomingMessage
    data class Ack(val response: AckResponse) : UsbIncomingMessage
    data class ParserWarning(val message: String) : UsbIncomingMessage
}
