/*
 * Holds the USB device match values, the 16-bit packet IDs, the timing periods and the frame
 * layout sizes that the other USB classes read.
 */
package com.bravizo.media.usb

object UsbConstants {
    const val targetVendorId = 0x0483
    const val targetProductId = 0x5741

    val testPacketId = 0x33u.toUShort()
    val packet3D9Id = 0x3D9u.toUShort()
    val packet3DAId = 0x3DAu.toUShort()
    val packet3DBId = 0x3DBu.toUShort()
    val packet3DCId = 0x3DCu.toUShort()
    val packet3DDId = 0x3DDu.toUShort()
    val getConfigId = 0x70A5u.toUShort()
    val configResponseId = 0x70A6u.toUShort()
    val getAndroidSnapshotId = 0x70A7u.toUShort()
    val androidSnapshotResponseId = 0x70A8u.toUShort()

    const val usbReadTimeoutMs = 1000
    const val usbWriteTimeoutMs = 1000
    const val androidSnapshotPollPeriodMs = 500L
    const val serialBaudRate = 115200
    const val packetSendPeriodMs = 1000L
    /**
     * UsbPacketScheduler waits this long for each frame's ACK. That is shorter than its per-frame
     * slot of 1000 / 3 = 333 ms.
     */
    const val appPacketAckTimeoutMs = 150
    const val configPollPeriodMs = 2000L

    const val protoMagic1: Byte = 0xA5.toByte()
    const val protoMagic2: Byte = 0x5A.toByte()
    const val protoHeaderLength = 6
    const val protoCrcLength = 4
    /**
     * This is the sum of the header and CRC lengths: 6 + 4 = 10.
     */
    const val protoFrameBaseLength = protoHeaderLength + protoCrcLength
    const val maxProtoDataLength = 512
}
