// Stand-in for the vehicle's STM32 board, a device that is not rebuilt: a UsbDevice registered with
// Robolectric's ShadowUsbManager that answers the app on the connection the app opened, for the
// tests and the start. It frames with its own code (java.util.zip.CRC32), not the app's UsbProtocol.
package com.bravizo.media.board

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.shadows.ShadowUsbRequest
import org.robolectric.util.ReflectionHelpers

/**
 * Hands the board the connection that the app opens on it. Register it with
 * `@Config(shadows = [BoardUsbManager::class])`.
 */
@Implements(UsbManager::class)
class BoardUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? {
        return super.openDevice(device).also { connection ->
            Stm32Board.attached?.takeIf { it.device == device }?.connection = connection
        }
    }
}

class Stm32Board(private val context: Context) {
    val device: UsbDevice = buildDevice()

    /** The IDs of the frames the app sent, in order. */
    val receivedFrameIds = CopyOnWriteArrayList<Int>()

    @Volatile
    internal var connection: UsbDeviceConnection? = null

    @Volatile
    private var running = false
    private var thread: Thread? = null
    private var attachedAtMillis = 0L
    private var snapshotSequence = 0
    private val usbManager = context.getSystemService(UsbManager::class.java)

    fun attach(permissionGranted: Boolean) {
        attached = this
        attachedAtMillis = System.currentTimeMillis()
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permissionGranted)
        running = true
        // One thread reads and writes for the whole run: the pipes break once their writer dies.
        thread = Thread(::serve, "Stm32Board").apply { isDaemon = true; start() }
    }

    /** The user's answer to the app's permission request, as the system broadcasts it. */
    fun grantPermission() {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        context.sendBroadcast(
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
        )
    }

    fun detach() {
        shadowOf(usbManager).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** Call once the app has closed the connection. */
    fun stop() {
        running = false
        thread?.join(1_000)
        attached = null
    }

    private fun serve() {
        var currentConnection: UsbDeviceConnection? = null
        var pending = ByteArray(0)
        while (running) {
            val openConnection = connection
            if (openConnection !== currentConnection) {
                currentConnection = openConnection
                pending = ByteArray(0)
            }
            // The outgoing pipe exists once the app has claimed the interface. A blocking read
            // would wake only once a second, so it is polled.
            val outgoing = openConnection?.let {
                ReflectionHelpers.getField<InputStream?>(shadowOf(it), "outgoingDataPipedInputStream")
            }
            val available = outgoing?.available() ?: 0
            if (available == 0) {
                Thread.sleep(1)
                continue
            }
            val chunk = ByteArray(available)
            val count = outgoing!!.read(chunk)
            pending += chunk.copyOf(count)
            pending = answerFrames(openConnection, pending)
        }
    }

    /** Answers every whole frame at the start of [bytes]; returns what is left. */
    private fun answerFrames(connection: UsbDeviceConnection, bytes: ByteArray): ByteArray {
        var rest = bytes
        while (rest.size >= 6) {
            if (rest[0] != 0xA5.toByte() || rest[1] != 0x5A.toByte()) {
                rest = rest.copyOfRange(1, rest.size)
                continue
            }
            val length = readUInt16(rest, 4)
            if (rest.size < length + 10) break
            val frame = rest.copyOf(length + 10)
            rest = rest.copyOfRange(length + 10, rest.size)
            if (crc32(frame.copyOf(length + 6)) != readUInt32(frame, length + 6)) continue

            val id = readUInt16(frame, 2)
            receivedFrameIds += id
            val answer = when (id) {
                0x3DA, 0x3DB, 0x3DC -> byteArrayOf(ACK_ACCEPTED) + frame
                0x70A5 -> frame(0x70A6, byteArrayOf(1) + ByteArray(CONFIG_SIZE) { it.toByte() })
                0x70A7 -> frame(0x70A8, byteArrayOf(1) + snapshot())
                else -> continue
            }
            send(connection, answer)
        }
        return rest
    }

    /** The header of the snapshot: schema 1, payload size, sequence and ms since attached. */
    private fun snapshot(): ByteArray {
        val snapshot = ByteArray(SNAPSHOT_SIZE)
        snapshot[0] = 1
        writeLittleEndian(snapshot, 4, SNAPSHOT_SIZE.toLong(), 2)
        writeLittleEndian(snapshot, 6, (++snapshotSequence).toLong(), 2)
        writeLittleEndian(snapshot, 8, System.currentTimeMillis() - attachedAtMillis, 4)
        return snapshot
    }

    private fun send(connection: UsbDeviceConnection, bytes: ByteArray) {
        try {
            shadowOf(connection).writeIncomingData(bytes)
            // A write alone wakes the app's waiting read only a second later.
            val request = Shadow.extract<ShadowUsbRequest>(connection.requestWait())
            ReflectionHelpers.getField<OutputStream>(request, "incomingDataPipedOutputStream").flush()
        } catch (_: Exception) {
            // The app closed this connection meanwhile.
        }
    }

    private fun frame(id: Int, data: ByteArray): ByteArray {
        val frame = ByteArray(data.size + 10)
        frame[0] = 0xA5.toByte()
        frame[1] = 0x5A
        writeLittleEndian(frame, 2, id.toLong(), 2)
        writeLittleEndian(frame, 4, data.size.toLong(), 2)
        data.copyInto(frame, 6)
        writeLittleEndian(frame, data.size + 6, crc32(frame.copyOf(data.size + 6)), 4)
        return frame
    }

    private fun buildDevice(): UsbDevice {
        val usbInterface = UsbInterface(0, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        usbInterface.setEndpoints(
            arrayOf(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
            )
        )
        val configuration = UsbConfiguration(1, "board", 0, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        return UsbDevice.Builder(
            "/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, "STMicroelectronics", "Bravizo X", "1.0",
            arrayOf(configuration), "0001", false, false, false, false, false
        ).build(ReflectionHelpers.createNullProxy(IUsbSerialReader::class.java))
    }

    companion object {
        const val VENDOR_ID = 0x0483
        const val PRODUCT_ID = 0x5741
        const val CONFIG_SIZE = 116
        const val SNAPSHOT_SIZE = 256
        private const val ACK_ACCEPTED: Byte = 0x00
        private const val ACTION_USB_PERMISSION = "com.bravizo.media.USB_PERMISSION"

        @Volatile
        internal var attached: Stm32Board? = null

        private fun crc32(bytes: ByteArray): Long = CRC32().apply { update(bytes) }.value

        private fun readUInt16(bytes: ByteArray, offset: Int): Int =
            (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)

        private fun readUInt32(bytes: ByteArray, offset: Int): Long =
            (0 until 4).fold(0L) { value, index -> value or ((bytes[offset + index].toLong() and 0xFF) shl (8 * index)) }

        private fun writeLittleEndian(target: ByteArray, offset: Int, value: Long, size: Int) {
            for (index in 0 until size) target[offset + index] = (value shr (8 * index)).toByte()
        }
    }
}
