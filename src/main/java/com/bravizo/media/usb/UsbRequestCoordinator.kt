package com.bravizo.media.usb

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Отправка кадров через [UsbTransport] и сопоставление ACK с ожидающей отправкой.
 *
 * Every ACK goes to [onAck]; the send waiting in [sendAndAwaitAck] also gets it. Other frames go to
 * [onUnsolicitedFrame] and parser warnings to [onWarning].
 */
class UsbRequestCoordinator(
    private val transport: UsbTransport,
    private val onUnsolicitedFrame: (ProtoFrame) -> Unit,
    private val onWarning: (String) -> Unit,
    private val onAck: (AckResponse) -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var collectorJob: Job? = null

    /**
     * One awaited send at a time, so an ACK completes the wait of the frame it answers.
     */
    private val ackWaitLock = Mutex()

    @Volatile
    private var pendingAck: CompletableDeferred<AckResponse>? = null

    fun start() {
        if (collectorJob != null) return
        collectorJob = scope.launch {
            transport.incomingFlow.collect(MessageCollector(this@UsbRequestCoordinator))
        }
    }

    fun stop() {
        collectorJob?.cancel()
        collectorJob = null
    }

    fun sendWithoutAckWait(frame: ByteArray): Boolean = write(frame)

    /**
     * Returns null when the write fails or no ACK arrives within [timeoutMs].
     */
    suspend fun sendAndAwaitAck(frame: ByteArray, timeoutMs: Long): AckResponse? = ackWaitLock.withLock {
        // Armed before the write, so an ACK that comes back at once is not missed.
        val ackDeferred = CompletableDeferred<AckResponse>()
        pendingAck = ackDeferred
        try {
            if (!write(frame)) return@withLock null
            withTimeoutOrNull(timeoutMs) { awaitAck(ackDeferred) }
        } finally {
            pendingAck = null
        }
    }

    fun handleAck(response: AckResponse) {
        pendingAck?.complete(response)
        onAck(response)
    }

    fun onFrameReceived(frame: ProtoFrame) {
        onUnsolicitedFrame(frame)
    }

    fun onWarningReceived(message: String) {
        onWarning(message)
    }

    private fun write(frame: ByteArray): Boolean {
        return try {
            transport.writeFrame(frame)
            true
        } catch (_: Exception) {
            false
        }
    }
}
