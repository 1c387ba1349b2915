/*
 * Runs one background loop on the IO dispatcher. The loop sends the scheduled frames one at a time
 * in rotation and waits briefly for each ACK. A missing ACK, or an ACK with a nonzero status, is
 * reported through onSendWarning, and the loop carries on. Calling start while a job exists does
 * nothing. stop cancels the job and clears it.
 */
package com.bravizo.media.usb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class UsbPacketScheduler(
    private val coordinator: UsbRequestCoordinator,
    private val onSendWarning: (String) -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    fun start() {
        if (job != null) return

        job = scope.launch {
            // The suppliers are fetched once, but each invoke rebuilds its frame, so every send
            // reads fresh state.
            val frameSuppliers = UsbPacketFactory.buildScheduledFrameSuppliers()
            if (frameSuppliers.isEmpty()) return@launch

            // The send period is shared evenly between the frames sent in turn.
            val periodMs = maxOf(1L, UsbConstants.packetSendPeriodMs / frameSuppliers.size)
            var nextIndex = 0

            while (isActive) {
                val startedAt = System.currentTimeMillis()
                val frame = frameSuppliers[nextIndex].invoke()
                nextIndex = (nextIndex + 1) % frameSuppliers.size

                val ack = coordinator.sendAndAwaitAck(frame, UsbConstants.appPacketAckTimeoutMs.toLong())
                if (ack == null) {
                    onSendWarning("Кадр отправлен без подтверждения ACK. Обмен продолжен.")
                } else if (ack.status != 0) {
                    onSendWarning("STM32 вернул отрицательный ACK. STATUS=${ack.status}. Обмен продолжен.")
                }

                val elapsedMs = System.currentTimeMillis() - startedAt
                // The time spent sending and waiting is subtracted, which keeps sends about
                // periodMs apart. A slow cycle, such as 400 ms elapsed against 333, gives a delay
                // of 0.
                delay(maxOf(0L, periodMs - elapsedMs))
            }
        }
    }

    /**
     * Only the job is cancelled, and the scope stays usable, so a later start can launch a new
     * loop.
     */
    fun stop() {
        job?.cancel()
        job = null
    }
}
