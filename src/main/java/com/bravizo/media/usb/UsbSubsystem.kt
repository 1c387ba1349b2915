package com.bravizo.media.usb

import android.content.Context
import com.bravizo.media.model.SubsystemId
import com.bravizo.media.model.SubsystemState
import com.bravizo.media.model.SubsystemStatus
import com.bravizo.media.model.SystemStateRepository
import com.bravizo.media.model.SystemTimeProvider
import com.bravizo.media.model.UsbConnectionState
import com.bravizo.media.storage.UsbAndroidSnapshotRepository
import com.bravizo.media.storage.UsbConfigRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * Верхнеуровневый фасад всей USB-подсистемы Android-приложения.
 *
 * Этот класс собирает воедино три более узких компонента:
 * - [UsbTransport]             — физический обмен с STM32;
 * - [UsbRequestCoordinator]    — отправка кадров и обработка ACK;
 * - [UsbPacketScheduler]       — выбор, какие кадры и когда отправлять.
 *
 * При подключении USB подсистема автоматически начинает:
 * - фоновый polling `GET_CONFIG`;
 * - контрольный polling `GET_ANDROID_SNAPSHOT`.
 *
 * Все UI-состояния и диагностика подключения пишутся в [SystemStateRepository].
 */
class UsbSubsystem(appContext: Context) {

    private val transport = UsbTransport(appContext.applicationContext)
    /**
     * With SupervisorJob, a failing child does not cancel the status collector or the other loops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val coordinator = UsbRequestCoordinator(
        transport = transport,
        onUnsolicitedFrame = ::handleIncomingFrame,
        onWarning = ::handleWarning,
        onAck = ::handleAck
    )

    private val scheduler = UsbPacketScheduler(
        coordinator = coordinator,
        onSendWarning = ::handleWarning
    )

    private var sessionJob: Job? = null
    private var configRequestJob: Job? = null
    private var androidSnapshotRequestJob: Job? = null

    /**
     * Инициализирует USB-подсистему
     */
    fun initialize() {
        SystemStateRepository.setSubsystemStatus(
            id = SubsystemId.USB,
            stateValue = SubsystemState(status = SubsystemStatus.INITIALIZED)
        )

        coordinator.start()

        scope.launch {
            // collectLatest drops handling of an older status once a newer one arrives, so session
            // start and stop always follow the latest connection state.
            transport.statusFlow.collectLatest { status ->
                SystemStateRepository.updateUsbDiagnostics { current ->
                    current.copy(
                        connectionState = status.connectionState,
                        isPermissionGranted = status.isPermissionGranted,
                        isDeviceAttached = status.isDeviceAttached,
                        deviceDescription = status.deviceDescription
                    )
                }

                // A status without an error keeps the previous last error.
                status.lastError?.let { message ->
                    SystemStateRepository.setLastError(message)
                }

                // Any state other than CONNECTED stops polling and the scheduler.
                when (status.connectionState) {
                    UsbConnectionState.CONNECTED -> ensureSessionStarted()
                    else -> stopSession()
                }
            }
        }

        transport.connect()
    }

    /**
     * Выключение
     */
    @Synchronized
    fun shutdown() {
        // Polling is stopped before the coordinator and transport, and the scope is cancelled
        // last, which ends the status collector.
        stopSession()
        coordinator.stop()
        transport.disconnect()
        scope.cancel()
    }

    @Synchronized
    private fun ensureSessionStarted() {
        // A repeated CONNECTED status is a no-op while a session exists. stopSession resets this
        // to null so a reconnect starts a fresh session.
        if (sessionJob != null) {
            return
        }

        // The polling jobs are launched in scope, not as children of this job. Cancelling
        // sessionJob alone does not stop them, which is why stopSession cancels each one. They start
        // under the same lock as stopSession and shutdown, and not at all once either has cancelled
        // this session.
        sessionJob = scope.launch {
            synchronized(this@UsbSubsystem) {
                if (!isActive) return@launch
                scheduler.start()
                startConfigPolling()
                startAndroidSnapshotPolling()
            }
        }
    }

    /**
     * Каждые 2 секунды запрашивает конфиг стенда.
     */
    private fun startConfigPolling() {
        if (configRequestJob != null) {
            return
        }

        configRequestJob = scope.launch {
            while (isActive) {
                val request = UsbPacketFactory.buildGetConfigFrame()
                // A failed send only records a warning. The loop retries after the delay.
                val sent = coordinator.sendWithoutAckWait(request)
                if (!sent) {
                    handleWarning("Не удалось отправить GET_CONFIG, но общий обмен продолжен.")
                }
                // The pause starts after the send, so the period is send time plus 2 s. delay is
                // also where cancellation ends the loop.
                delay(UsbConstants.configPollPeriodMs)
            }
        }
    }

    /**
     * Каждые 500 мс запрашивает Android-snapshot.
     */
    private fun startAndroidSnapshotPolling() {
        if (androidSnapshotRequestJob != null) {
            return
        }

        androidSnapshotRequestJob = scope.launch {
            while (isActive) {
                val request = UsbPacketFactory.buildGetAndroidSnapshotFrame()
                val sent = coordinator.sendWithoutAckWait(request)
                if (!sent) {
                    handleWarning("Не удалось отправить GET_ANDROID_SNAPSHOT, но общий обмен продолжен.")
                }
                delay(UsbConstants.androidSnapshotPollPeriodMs)
            }
        }
    }

    /**
     * This can be called when nothing is running. Every job is cancelled separately because they
     * are siblings in scope.
     */
    @Synchronized
    private fun stopSession() {
        sessionJob?.cancel()
        sessionJob = null
        configRequestJob?.cancel()
        configRequestJob = null
        androidSnapshotRequestJob?.cancel()
        androidSnapshotRequestJob = null
        scheduler.stop()
    }

    /**
     * Центральный обработчик ACK.
     *
     * Сохраняет в диагностику статус ACK, эхо ID кадра и время кадра `0x3DC`,
     * которое STM32 возвращает в `ACK`.
     */
    private fun handleAck(response: AckResponse) {
        val nowLocal = SystemTimeProvider.formatEpochMillis(System.currentTimeMillis())
        val diagnostics = UsbAckDiagnostics.parse(response)
        // Seconds become milliseconds, e.g. 1_700_000_000 becomes 1_700_000_000_000. The value is
        // null when the ACK cannot be parsed.
        val packetTimeLocal = diagnostics?.packet3DCUnixTimeSeconds
            ?.times(MILLIS_IN_SECOND)
            ?.let(SystemTimeProvider::formatEpochMillis)

        // Status and receive time are always overwritten. The echo ID and 0x3DC time keep their
        // previous values when parsing fails.
        SystemStateRepository.updateUsbDiagnostics { current ->
            current.copy(
                lastAckStatus = response.status,
                lastAckTimestamp = nowLocal,
                lastAckEchoFrameIdHex = diagnostics?.echoedFrameIdHex ?: current.lastAckEchoFrameIdHex,
                lastAck3DCUnixTimeSeconds = diagnostics?.packet3DCUnixTimeSeconds ?: current.lastAck3DCUnixTimeSeconds,
                lastAck3DCUnixTimeLocal = packetTimeLocal ?: current.lastAck3DCUnixTimeLocal
            )
        }

        // Only STATUS 0x00 counts as accepted.
        if (response.status != 0x00) {
            SystemStateRepository.setLastError("STM32 отклонил кадр ProtoUSB. STATUS=${response.status}.")
        }
    }

    /**
     * Любой входящий кадр от STM32 сохраняется в диагностику.
     */
    private fun handleIncomingFrame(frame: ProtoFrame) {
        val nowLocal = SystemTimeProvider.formatEpochMillis(System.currentTimeMillis())

        // The raw frame is recorded before the ID checks, so rejected and unsupported frames still
        // show in diagnostics.
        SystemStateRepository.updateUsbDiagnostics { current ->
            current.copy(
                lastIncomingFrameIdHex = "0x%04X".format(frame.id.toInt()),
                lastIncomingFrameHex = UsbEncoding.toHex(frame.rawFrame)
            )
        }

        // CONFIG-ответ: первый байт данных — флаг, остальное — содержимое конфига.
        if (frame.id == UsbConstants.configResponseId) {
            // Only exactly 117 is accepted. Any other length goes to the warning below and leaves
            // the stored config untouched.
            if (frame.length == 117 && frame.data.isNotEmpty()) {
                // The mask makes the flag unsigned, 0..255: byte 0x80 gives 128, not -128. Any
                // nonzero flag counts as isValid = true.
                val flag = frame.data[0].toInt() and 0xFF
                val configPayload = frame.data.copyOfRange(1, frame.data.size)

                UsbConfigRepository.updateConfig(
                    isValid = flag != 0,
                    payload = configPayload,
                    lastReceiveSucceeded = true,
                    lastReceiveTimestamp = nowLocal
                )

                SystemStateRepository.updateUsbDiagnostics { current ->
                    current.copy(
                        lastConfigTimestamp = nowLocal,
                        lastConfigValidFlag = flag
                    )
                }
                return
            }

            handleWarning("Получен пакет CONFIG с некорректной длиной ${frame.length}.")
            return
        }

        // Snapshot-ответ: первый байт данных — флаг, остальное — содержимое снимка.
        if (frame.id == UsbConstants.androidSnapshotResponseId) {
            // Only exactly 257 is accepted. Otherwise the stored snapshot is left untouched.
            if (frame.length == 257 && frame.data.isNotEmpty()) {
                val flag = frame.data[0].toInt() and 0xFF
                val snapshotPayload = frame.data.copyOfRange(1, frame.data.size)

                UsbAndroidSnapshotRepository.updateSnapshot(
                    isValid = flag != 0,
                    payload = snapshotPayload,
                    lastReceiveSucceeded = true,
                    lastReceiveTimestamp = nowLocal
                )

                SystemStateRepository.updateUsbDiagnostics { current ->
                    current.copy(
                        lastAndroidSnapshotTimestamp = nowLocal,
                        lastAndroidSnapshotValidFlag = flag
                    )
                }
                return
            }

            handleWarning("Получен пакет ANDROID_SNAPSHOT с некорректной длиной ${frame.length}.")
            return
        }

        handleWarning(
            "Принят неподдерживаемый входящий ProtoUSB-кадр ID=0x%04X. Кадр сохранен в диагностике."
                .format(frame.id.toInt())
        )
    }

    /**
     * Предупреждения координатора и планировщика не прерывают USB-сессию:
     * сообщение только записывается как последняя ошибка.
     */
    private fun handleWarning(message: String) {
        SystemStateRepository.setLastError(message)
    }

    private companion object {
        const val MILLIS_IN_SECOND = 1000L
    }
}
