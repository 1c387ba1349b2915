// Stand-in for the usb-serial-for-android library, which the registries here do not serve: only
// the members UsbTransport calls, doing real USB host I/O through Android's UsbManager.
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort

/**
 * Reads the port on its own thread and hands each read to [Listener.onNewData]; an I/O error that
 * is not caused by [stop] ends the thread through [Listener.onRunError].
 */
class SerialInputOutputManager(
    private val port: UsbSerialPort,
    private val listener: Listener,
) {
    interface Listener {
        fun onNewData(data: ByteArray)
        fun onRunError(error: Exception)
    }

    @Volatile
    private var running = false

    fun start() {
        running = true
        Thread(::run, "SerialInputOutputManager").apply { isDaemon = true }.start()
    }

    /**
     * The read that waits ends once the port is closed.
     */
    fun stop() {
        running = false
    }

    private fun run() {
        // One byte a read: a read request is answered only once all the bytes it asks for came.
        val buffer = ByteArray(1)
        try {
            while (running) {
                val count = port.read(buffer)
                if (count > 0 && running) listener.onNewData(buffer.copyOf(count))
            }
        } catch (error: Exception) {
            if (running) listener.onRunError(error)
        }
    }
}
