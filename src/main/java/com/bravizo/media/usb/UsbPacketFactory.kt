/*
 * Builds complete protocol frames by passing a packet ID and a data payload to
 * UsbProtocol.buildFrame. The three scheduled frames are given out as suppliers, so each call
 * rebuilds its payload. The 3DC frame reads the current compass code from SystemStateRepository at
 * the moment it is built. The config and Android snapshot request frames carry a single data byte
 * of 1.
 */
package com.bravizo.media.usb

import com.bravizo.media.model.SystemStateRepository

object UsbPacketFactory {
    /**
     * The order of this list sets the send rotation in UsbPacketScheduler: 3DA, then 3DB, then
     * 3DC.
     */
    fun buildScheduledFrameSuppliers(): List<() -> ByteArray> {
        return listOf(
            ::buildPacket3DAFrame,
            ::buildPacket3DBFrame,
            ::buildPacket3DCFrame,
        )
    }

    /**
     * Builds each scheduled frame once, right now. Any state it reads stays fixed at the values
     * from this call.
     */
    fun buildScheduledFrames(): List<ByteArray> {
        return buildScheduledFrameSuppliers().map { buildFrame -> buildFrame() }
    }

    private fun buildPacket3DAFrame(): ByteArray {
        return UsbProtocol.buildFrame(
            id = UsbConstants.packet3DAId,
            data = Packet3DABuilder.build("в разработке"),
        )
    }

    private fun buildPacket3DBFrame(): ByteArray {
        return UsbProtocol.buildFrame(
            id = UsbConstants.packet3DBId,
            data = Packet3DBBuilder.build(
                title = "CALL",
                iconTitle = 0,
                line1 = "Stage 1",
                icon1 = 0,
                line2 = "ProtoUSB",
                icon2 = 0,
                line3 = "Static data",
                icon3 = 0,
                line4 = "Placeholder",
                icon4 = 0,
            ),
        )
    }

    fun buildGetConfigFrame(): ByteArray {
        return UsbProtocol.buildFrame(
            id = UsbConstants.getConfigId,
            data = byteArrayOf(1),
        )
    }

    fun buildGetAndroidSnapshotFrame(): ByteArray {
        return UsbProtocol.buildFrame(
            id = UsbConstants.getAndroidSnapshotId,
            data = byteArrayOf(1),
        )
    }

    private fun buildPacket3DCFrame(): ByteArray {
        // The compass code is narrowed to a byte before it goes to Packet3DCBuilder.
        val usbCompassCode = SystemStateRepository.getState().gnssCourse.usbCompassCode.toByte()

        return UsbProtocol.buildFrame(
            id = UsbConstants.packet3DCId,
            data = Packet3DCBuilder.build(usbCompassCode),
        )
    }
}
