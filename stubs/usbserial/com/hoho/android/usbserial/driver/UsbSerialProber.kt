// Stand-in for the usb-serial-for-android library, which the registries here do not serve: only
// the members UsbTransport calls, doing real USB host I/O through Android's UsbManager.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

class UsbSerialProber private constructor() {

    /**
     * One driver for each attached device that has a bulk IN and a bulk OUT endpoint.
     */
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> {
        return usbManager.deviceList.values
            .filter { device -> findBulkInterface(device) != null }
            .map { device -> BulkSerialDriver(device) }
    }

    companion object {
        fun getDefaultProber(): UsbSerialProber = UsbSerialProber()

        internal fun findBulkInterface(device: UsbDevice): Triple<UsbInterface, UsbEndpoint, UsbEndpoint>? {
            for (index in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(index)
                val endpoints = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
                    .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
                val inEndpoint = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
                val outEndpoint = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
                if (inEndpoint != null && outEndpoint != null) {
                    return Triple(usbInterface, inEndpoint, outEndpoint)
                }
            }
            return null
        }
    }
}
