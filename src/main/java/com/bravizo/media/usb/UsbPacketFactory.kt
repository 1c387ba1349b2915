package com.bravizo.media.usb

import com.bravizo.media.model.SystemStateRepository

object UsbPacketFactory {
    /**
     * Suppliers rebuild a frame on each call, so the 3DC frame picks up the current compass code
     * at send time.
     */
    fun buildStageOneFrameSuppliers(): List<() -> ByteArray> {
        return listOf(
            ::buildPacket3DAFrame,
            ::buildPacket3DBFrame,
            ::buildPacket3DCFrame,
        )
    }

    /**
     * Frames built here are fixed at call time and will not follow later state changes.
     */
    fun buildStageOneFrames(): List<ByteArray> {
        return buildStageOneFrameSuppliers().map { buildFrame -> buildFrame() }
    }

    private fun buildPacket3DAFrame(): ByteArray {
        return UsbProtocol.buildFrame(
            messageId = UsbConstants.packet3DAId,
            data = Packet3DABuilder.build("в разработке"),
        )
    }

    private fun buildPacket3DBFrame(): ByteArray {
        return UsbProtocol.buildFrame(
            messageId = UsbConstants.packet3DBId,
            data = Packet3DBBuilder.build(
                eventClass = "CALL",
                flags = 0,
                title = "Stage 1",
                favoriteIndex = 0,
                artist = "ProtoUSB",
                audioQualityLevel = 0,
                description = "Static data",
                waypointType = 0,
                position = "Placeholder",
                positionFlags = 0,
            ),
        )
    }

    fun buildGetConfigFrame(): ByteArray {
        return UsbProtocol.buildFrame(
            messageId = UsbConstants.getConfigId,
            data = byteArrayOf(1),
        )
    }

    fun buildGetAndroidSnapshotFrame(): ByteArray {
        return UsbProtocol.buildFrame(
            messageId = UsbConstants.getAndroidSnapshotId,
            data = byteArrayOf(1),
        )
    }

    private fun buildPacket3DCFrame(): ByteArray {
        // toByte() keeps only the low 8 bits of the compass code.
        val usbCompassCode = SystemStateRepository.state.gnssCourse.usbCompassCode.toByte()

        return UsbProtocol.buildFrame(
            messageId = UsbConstants.packet3DCId,
            data = Packet3DCBuilder.build(usbCompassCode),
        )
    }
}
