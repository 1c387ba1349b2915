/*
 * Routes each incoming message to the coordinator method for its kind: warning, ACK or frame.
 */
package com.bravizo.media.usb

import kotlinx.coroutines.flow.FlowCollector

internal class MessageCollector(
    private val coordinator: UsbRequestCoordinator
) : FlowCollector<UsbIncomingMessage> {
    /**
     * The flow does not emit the next message until this returns, so coordinator calls run in
     * arrival order.
     */
    override suspend fun emit(value: UsbIncomingMessage) {
        when (value) {
            is UsbIncomingMessage.ParserWarning -> {
                coordinator.onWarningReceived(value.message)
            }

            is UsbIncomingMessage.Ack -> {
                coordinator.handleAck(value.response)
            }

            is UsbIncomingMessage.Frame -> {
                coordinator.onFrameReceived(value.frame)
            }
        }
    }
}
