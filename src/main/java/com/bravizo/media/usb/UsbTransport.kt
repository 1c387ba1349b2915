/*
 * Keeps a serial link over USB to one device, matched by vendor and product id, using the
 * usb-serial-for-android library. connect() registers a receiver for permission, attach and detach
 * broadcasts, then starts one coroutine that feeds queued byte chunks through UsbStreamParser into
 * incomingFlow, then probes for the device. Probing either asks for permission or opens the first
 * port as 8N1 at a fixed baud rate and starts a background reader. That reader copies each read
 * into an unbounded channel, while writeFrame writes straight to the port under a lock. Each
 * transition publishes a new UsbTransportStatus; closeConnection stops the reader, closes the
 * port, drains the queue and resets the parser so a later connection starts from empty state.
 */
package com.bravizo.media.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.bravizo.media.model.UsbConnectionState
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UsbTransport(
    private val appContext: Context,
) {
    private val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
    private val parser = UsbStreamParser()
    /**
     * SupervisorJob keeps one failed child, such as a warning emission, from cancelling the scope
     * and with it the chunk processor.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unlimited capacity lets the reader thread's trySend succeed without blocking; nothing in
     * this class closes the channel.
     */
    private val incomingChunkChannel = Channel<ByteArray>(capacity = Channel.UNLIMITED)

    /**
     * Replay is zero, so messages emitted while nobody collects are dropped; with collectors
     * present, emit suspends the processor once they fall 128 messages behind.
     */
    private val _incomingFlow = MutableSharedFlow<UsbIncomingMessage>(extraBufferCapacity = 128)
    val incomingFlow: SharedFlow<UsbIncomingMessage> = _incomingFlow.asSharedFlow()

    private val _statusFlow = MutableStateFlow(UsbTransportStatus())
    val statusFlow: StateFlow<UsbTransportStatus> = _statusFlow.asStateFlow()

    /**
     * Once set it is never cleared, so repeated connect() calls reuse the one processor loop.
     */
    private var incomingChunkProcessorJob: Job? = null

    @Volatile
    private var currentDriver: UsbSerialDriver? = null

    @Volatile
    private var currentPort: UsbSerialPort? = null

    @Volatile
    private var currentIoManager: SerialInputOutputManager? = null

    private var receiverRegistered = false

    private val usbBroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                when (intent.action) {
                    ACTION_USB_PERMISSION -> {
                        // A missing extra defaults to false and is treated as a denial.
                        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        val device = intent.getUsbDeviceExtra()

                        // A grant for some other device, or an intent without a device, also ends
                        // in PERMISSION_REQUIRED.
                        if (granted && device != null && device.isTargetDevice()) {
                            openConnection(device)
                        } else {
                            updateStatus(
                                connectionState = UsbConnectionState.PERMISSION_REQUIRED,
                                isPermissionGranted = false,
                                isDeviceAttached = findTargetDevice() != null,
                                deviceDescription = device?.formatDeviceDescription(),
                                lastError = "USB permission не выдано для Bravizo X.",
                            )
                        }
                    }

                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                        val device = intent.getUsbDeviceExtra()
                        if (device != null && device.isTargetDevice()) {
                            // Goes through the full probe rather than opening directly, so
                            // permission is checked and requested if needed.
                            probeAndConnect()
                        }
                    }

                    UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                        val device = intent.getUsbDeviceExtra()
                        if (device != null && device.isTargetDevice()) {
                            closeConnection(reason = "USB-устройство Bravizo X отключено.")
                        }
                    }
                }
            }
        }

    /**
     * The receiver is registered before probing because the result of requestPermission arrives
     * only as an ACTION_USB_PERMISSION broadcast.
     */
    fun connect() {
        registerReceiverIfNeeded()
        ensureIncomingChunkProcessorStarted()
        probeAndConnect()
    }

    fun disconnect() {
        closeConnection(reason = "USB transport остановлен.")
        unregisterReceiverIfNeeded()
    }

    /**
     * Throws IllegalStateException before the first successful open; the lock keeps frames from
     * concurrent callers from interleaving on the wire.
     */
    fun writeFrame(frame: ByteArray) {
        val port = currentPort ?: error("USB-порт еще не открыт.")
        synchronized(this) {
            port.write(frame, UsbConstants.usbWriteTimeoutMs)
        }
    }

    private fun probeAndConnect() {
        // Only the state changes here; the other fields carry over through updateStatus defaults.
        updateStatus(UsbConnectionState.SEARCHING)

        val driver = findTargetDriver()
        val device = driver?.device ?: findTargetDevice()

        // Both are needed: a device with the right ids but no driver the prober recognises is
        // reported as not found.
        if (driver == null || device == null) {
            updateStatus(
                connectionState = UsbConnectionState.DISCONNECTED,
                isPermissionGranted = false,
                isDeviceAttached = false,
                deviceDescription = null,
                lastError = "USB-устройство Bravizo X не найдено.",
            )
            return
        }

        // Stored before the permission request so the receiver's later openConnection reuses this
        // driver instead of probing again.
        currentDriver = driver

        if (!usbManager.hasPermission(device)) {
            updateStatus(
                connectionState = UsbConnectionState.PERMISSION_REQUESTED,
                isPermissionGranted = false,
                isDeviceAttached = true,
                deviceDescription = device.formatDeviceDescription(),
                lastError = null,
            )

            usbManager.requestPermission(device, buildPermissionIntent())
            return
        }

        openConnection(device)
    }

    private fun openConnection(device: UsbDevice) {
        // The fallback probe covers a grant that arrives after closeConnection has cleared
        // currentDriver.
        val driver = currentDriver ?: findTargetDriver()
        if (driver == null) {
            updateStatus(
                connectionState = UsbConnectionState.ERROR,
                isPermissionGranted = usbManager.hasPermission(device),
                isDeviceAttached = true,
                deviceDescription = device.formatDeviceDescription(),
                lastError = "Не удалось определить USB Serial driver для Bravizo X.",
            )
            return
        }

        updateStatus(
            connectionState = UsbConnectionState.CONNECTING,
            isPermissionGranted = true,
            isDeviceAttached = true,
            deviceDescription = device.formatDeviceDescription(),
            lastError = null,
        )

        // Declared outside the try so the catch can release whatever was opened before the
        // failure.
        var usbConnection: UsbDeviceConnection? = null
        var port: UsbSerialPort? = null
        try {
            usbConnection = usbManager.openDevice(device)
                ?: error("UsbManager.openDevice вернул null.")

            // Only the driver's first port is used.
            port = driver.ports.firstOrNull()
                ?: error("У найденного USB Serial driver отсутствует COM-порт.")

            port.open(usbConnection)
            port.setParameters(
                UsbConstants.serialBaudRate,
                UsbSerialPort.DATABITS_8,
                UsbSerialPort.STOPBITS_1,
                UsbSerialPort.PARITY_NONE,
            )

            // Published only after open and setParameters succeed, so writeFrame never gets a port
            // that is still being configured.
            currentPort = port
            currentDriver = driver

            startIoManager(port)

            updateStatus(
                connectionState = UsbConnectionState.CONNECTED,
                isPermissionGranted = true,
                isDeviceAttached = true,
                deviceDescription = device.formatDeviceDescription(),
                lastError = null,
            )
        } catch (error: Throwable) {
            // What was opened before currentPort was set is closed here; closeConnection closes only
            // currentPort.
            try {
                port?.close()
            } catch (_: Throwable) {
                // Best-effort, as in closeConnection.
            }
            usbConnection?.close()

            // closeConnection also stops any earlier reader and port; its DISCONNECTED status is
            // then replaced by the ERROR status below.
            closeConnection(
                reason = "Ошибка открытия USB-соединения: ${error.message ?: error}",
            )

            updateStatus(
                connectionState = UsbConnectionState.ERROR,
                isPermissionGranted = usbManager.hasPermission(device),
                isDeviceAttached = true,
                deviceDescription = device.formatDeviceDescription(),
                lastError = error.message ?: error.toString(),
            )
        }
    }

    private fun startIoManager(port: UsbSerialPort) {
        // Stops a reader left from an earlier port before a new one takes its place.
        currentIoManager?.stop()

        SerialInputOutputManager(
            port,
            object : SerialInputOutputManager.Listener {
                override fun onNewData(data: ByteArray) {
                    // The queued chunk gets its own array, independent of the one the listener was
                    // handed.
                    val deliveredChunk = data.copyOf()
                    val sendResult = incomingChunkChannel.trySend(deliveredChunk)

                    // With unlimited capacity, this branch is reached only if the channel is
                    // closed.
                    if (!sendResult.isSuccess) {
                        emitParserWarningAsync(
                            "Не удалось поставить входящий USB-chunk в очередь обработки.",
                        )
                    }
                }

                // After a read failure the link is torn down, leaving status DISCONNECTED with the
                // error text as lastError.
                override fun onRunError(error: Exception) {
                    emitParserWarningAsync(
                        "Ошибка фонового чтения USB-потока: ${error.message ?: error}",
                    )

                    closeConnection(
                        reason = "Фоновое чтение USB остановлено: ${error.message ?: error}",
                    )
                }
            },
        ).also { currentIoManager = it }.start()
    }

    /**
     * Each step tolerates null fields, so a repeated call, or a call after a failed open, just
     * republishes DISCONNECTED.
     */
    private fun closeConnection(reason: String) {
        currentIoManager?.stop()
        currentIoManager = null

        try {
            currentPort?.close()
        } catch (_: Throwable) {
            // Закрываем best-effort: если порт уже умер, повторно закрывать его не страшно.
        }

        currentPort = null
        currentDriver = null

        // Discards chunks the processor has not taken yet, so bytes from the old link are not
        // parsed after a reconnect.
        while (incomingChunkChannel.tryReceive().isSuccess) {
            // Очищаем очередь от старых неразобранных chunk-ов после переподключения.
        }

        // Clears any partial frame held by the parser so it cannot prefix bytes from the next
        // link.
        parser.reset()

        // Rescans instead of trusting old status, so after a detach the device usually shows as
        // absent.
        val attachedDevice = findTargetDevice()
        updateStatus(
            connectionState = UsbConnectionState.DISCONNECTED,
            isPermissionGranted = attachedDevice?.let { usbManager.hasPermission(it) } == true,
            isDeviceAttached = attachedDevice != null,
            deviceDescription = attachedDevice?.formatDeviceDescription(),
            lastError = reason,
        )
    }

    private fun ensureIncomingChunkProcessorStarted() {
        if (incomingChunkProcessorJob != null) {
            return
        }

        incomingChunkProcessorJob = scope.launch {
            // Suspends while the channel is empty and ends only if the channel closes or the scope
            // is cancelled.
            for (chunk in incomingChunkChannel) {
                // A chunk can yield zero, one or several messages; bytes of an incomplete frame
                // stay inside the parser until later chunks complete it.
                val messages = parser.append(chunk)
                for (message in messages) {
                    _incomingFlow.emit(message)
                }
            }
        }
    }

    /**
     * Launched so callers on the reader or main thread never suspend; its order relative to parsed
     * messages is not fixed.
     */
    private fun emitParserWarningAsync(message: String) {
        scope.launch {
            _incomingFlow.emit(UsbIncomingMessage.ParserWarning(message))
        }
    }

    /**
     * Only devices whose driver the default prober knows can match here, unlike findTargetDevice,
     * which scans every attached device.
     */
    private fun findTargetDriver(): UsbSerialDriver? {
        return UsbSerialProber.getDefaultProber()
            .findAllDrivers(usbManager)
            .firstOrNull { driver -> driver.device.isTargetDevice() }
    }

    private fun findTargetDevice(): UsbDevice? {
        return usbManager.deviceList.values.firstOrNull { device -> device.isTargetDevice() }
    }

    private fun UsbDevice.isTargetDevice(): Boolean {
        return vendorId == UsbConstants.targetVendorId &&
            productId == UsbConstants.targetProductId
    }

    private fun buildPermissionIntent(): PendingIntent {
        // setPackage makes the broadcast explicit to this app, which the not-exported receiver
        // requires.
        val intent = Intent(ACTION_USB_PERMISSION)
            .setPackage(appContext.packageName)

        // Mutable, so that the system can attach the device and permission extras.
        return PendingIntent.getBroadcast(
            appContext,
            0,
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun registerReceiverIfNeeded() {
        if (receiverRegistered) {
            return
        }

        val filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }

        // A not-exported receiver still gets system broadcasts such as attach and detach, along
        // with the app's own permission broadcast.
        ContextCompat.registerReceiver(
            appContext,
            usbBroadcastReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        receiverRegistered = true
    }

    private fun unregisterReceiverIfNeeded() {
        if (!receiverRegistered) {
            return
        }

        appContext.unregisterReceiver(usbBroadcastReceiver)
        receiverRegistered = false
    }

    /**
     * Defaults read the current value, so any field left out keeps its previous value.
     */
    private fun updateStatus(
        connectionState: UsbConnectionState,
        isPermissionGranted: Boolean = _statusFlow.value.isPermissionGranted,
        isDeviceAttached: Boolean = _statusFlow.value.isDeviceAttached,
        deviceDescription: String? = _statusFlow.value.deviceDescription,
        lastError: String? = _statusFlow.value.lastError,
    ) {
        _statusFlow.value = UsbTransportStatus(
            connectionState = connectionState,
            isPermissionGranted = isPermissionGranted,
            isDeviceAttached = isDeviceAttached,
            deviceDescription = deviceDescription,
            lastError = lastError,
        )
    }

    private fun UsbDevice.formatDeviceDescription(): String {
        // For vendorId 4660, productId 22136 and no product name, this yields "VID=1234 PID=5678
        // Bravizo X".
        return "VID=%04X PID=%04X ${productName ?: "Bravizo X"}".format(vendorId, productId)
    }

    private fun Intent.getUsbDeviceExtra(): UsbDevice? {
        // From API 33 the typed getter is used; older releases fall back to the deprecated untyped
        // one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }
    }

    private companion object {
        const val ACTION_USB_PERMISSION = "com.bravizo.media.USB_PERMISSION"
    }
}
