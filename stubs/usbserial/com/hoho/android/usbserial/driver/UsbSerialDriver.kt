// Stand-in for the usb-serial-for-android library, which the registries here do not serve: only
// the members UsbTransport calls, doing real USB host I/O through Android's UsbManager.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

/**
 * A device with one interface that has a bulk IN and a bulk OUT endpoint, such as a CDC serial
 * board's data interface.
 */
class BulkSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(BulkSerialPort(device))
}
