// Stand-in for the usb-serial-for-android library, which the registries here do not serve: only
// the members UsbTransport calls, doing real USB host I/O through Android's UsbManager.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Unlike the library's UsbSerialPort, whose read takes a timeout, read here takes none and blocks
 * until bytes arrive or the port closes.
 */
interface UsbSerialPort {
    fun open(connection: UsbDeviceConnection)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    fun write(src: ByteArray, timeout: Int)

    /**
     * Blocks until bytes arrive; returns how many were put into [dest].
     */
    fun read(dest: ByteArray): Int
    fun close()

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}

internal class BulkSerialPort(private val device: UsbDevice) : UsbSerialPort {
    private var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var outEndpoint: UsbEndpoint? = null
    private var readRequest: UsbRequest? = null

    override fun open(connection: UsbDeviceConnection) {
        val (bulkInterface, inEndpoint, outEndpoint) = UsbSerialProber.findBulkInterface(device)
            ?: throw IOException("No bulk IN and OUT endpoints")
        if (!connection.claimInterface(bulkInterface, true)) {
            throw IOException("Could not claim interface ${bulkInterface.id}")
        }
        val request = UsbRequest()
        if (!request.initialize(connection, inEndpoint)) {
            connection.releaseInterface(bulkInterface)
            throw IOException("Could not initialize the read request")
        }
        this.connection = connection
        this.usbInterface = bulkInterface
        this.outEndpoint = outEndpoint
        this.readRequest = request
    }

    /**
     * CDC SET_LINE_CODING: baud rate (u32 LE), stop bits (0 = 1 bit), parity, data bits.
     */
    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val currentConnection = connection ?: throw IOException("Port not open")
        // Any stopBits other than STOPBITS_1 is sent as code 2 here, whereas the library's CDC
        // driver sends 1 for 1.5 stop bits and rejects values it does not know.
        val lineCoding = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            (if (stopBits == UsbSerialPort.STOPBITS_1) 0 else 2).toByte(), parity.toByte(), dataBits.toByte()
        )
        val result = currentConnection.controlTransfer(
            0x21, 0x20, 0, usbInterface?.id ?: 0, lineCoding, lineCoding.size, TIMEOUT_MS
        )
        if (result < 0) throw IOException("SET_LINE_CODING failed: $result")
    }

    override fun write(src: ByteArray, timeout: Int) {
        val currentConnection = connection ?: throw IOException("Port not open")
        val written = currentConnection.bulkTransfer(outEndpoint, src, src.size, timeout)
        if (written != src.size) throw IOException("Wrote $written of ${src.size} bytes")
    }

    override fun read(dest: ByteArray): Int {
        val currentConnection = connection ?: throw IOException("Port not open")
        val request = readRequest ?: throw IOException("Port not open")
        val buffer = ByteBuffer.wrap(dest)
        if (!request.queue(buffer, dest.size) || currentConnection.requestWait() !== request) {
            throw IOException("USB read ended")
        }
        return buffer.position()
    }

    override fun close() {
        // Closing the request ends a read that waits in queue or requestWait.
        readRequest?.close()
        usbInterface?.let { connection?.releaseInterface(it) }
        connection?.close()
        readRequest = null
        usbInterface = null
        connection = null
    }

    private companion object {
        const val TIMEOUT_MS = 1_000
    }
}
