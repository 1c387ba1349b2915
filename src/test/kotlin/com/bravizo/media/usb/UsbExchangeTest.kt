/*
 * Robolectric tests of the USB exchange with a simulated board, with BoardUsbManager shadowing the
 * platform USB manager. One test covers the info frames and their ACKs together with the CONFIG
 * and snapshot polls. Another covers a permission request followed by connect and detach, and the
 * last a port whose line-coding request fails. Results are read from the USB diagnostics in
 * SystemStateRepository, the CONFIG and snapshot repositories, the diagnostics text and counters
 * kept by the board or the shadow.
 */
package com.bravizo.media.usb

import android.Manifest
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.widget.TextView
import com.bravizo.media.R
import com.bravizo.media.board.AppHost
import com.bravizo.media.board.BoardUsbManager
import com.bravizo.media.board.Stm32Board
import com.bravizo.media.model.SystemStateRepository
import com.bravizo.media.model.UsbConnectionState
import com.bravizo.media.model.UsbDiagnosticsState
import com.bravizo.media.storage.UsbAndroidSnapshotRepository
import com.bravizo.media.storage.UsbConfigRepository
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BoardUsbManager::class])
class UsbExchangeTest {
    /**
     * Each test attaches this board and stops it at its end.
     */
    private val board = Stm32Board(AppHost.context)

    /** The state objects outlive a test; each starts from nothing received. */
    @Before
    fun clearReceivedState() {
        // Empty payloads with failed-receive flags, so checks such as lastReceiveSucceeded cannot
        // pass on data left from an earlier test.
        SystemStateRepository.updateUsbDiagnostics { UsbDiagnosticsState() }
        SystemStateRepository.setLastError(null)
        UsbConfigRepository.updateConfig(false, ByteArray(0), false, null)
        UsbAndroidSnapshotRepository.updateSnapshot(false, ByteArray(0), false, null)
    }

    private fun usbState() = SystemStateRepository.getState().usbDiagnostics

    /**
     * Reads payload bytes 6 and 7 as a little-endian 16-bit sequence, and a payload under 8 bytes
     * counts as 0. "and 0xFF" drops the sign of a byte, so bytes 0x02 and 0x01 give 0x0102, which
     * is 258.
     */
    private fun snapshotSequence(): Int {
        val payload = UsbAndroidSnapshotRepository.getData().payload
        return if (payload.size < 8) 0 else (payload[6].toInt() and 0xFF) or ((payload[7].toInt() and 0xFF) shl 8)
    }

    @Test
    fun `the attached board acknowledges the info frames and answers the CONFIG and snapshot polls`() {
        board.attach(permissionGranted = true)
        AppHost.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = AppHost.startMainActivity()
        val service = AppHost.runRequestedService()!!
        AppHost.enterPin(activity.get(), "25256")

        // Waits until the board has received all three info frame ids, an ACK time for 0x3DC is
        // stored, the snapshot sequence has reached 2 and CONFIG was received.
        assertTrue(AppHost.runUntil {
            board.receivedFrameIds.containsAll(listOf(0x3DA, 0x3DB, 0x3DC)) &&
                usbState().lastAck3DCUnixTimeSeconds != null && snapshotSequence() >= 2 &&
                UsbConfigRepository.getData().lastReceiveSucceeded
        })
        // Another 600 ms of running must raise the sequence, which shows the snapshot poll keeps
        // going.
        val firstSequence = snapshotSequence()
        AppHost.runFor(600)
        val text = activity.get().findViewById<TextView>(R.id.diagnosticsText).text.toString()

        assertTrue(text, text.contains("Состояние: CONNECTED") && text.contains("Последний ACK status: 0x00"))
        assertTrue(text, text.contains(Regex("ACK echo ID: 0x03D[ABC]")))
        // The stored ACK time must be within 10 seconds of the test's clock, in Unix seconds.
        assertTrue(abs(usbState().lastAck3DCUnixTimeSeconds!! - System.currentTimeMillis() / 1000) < 10)
        assertTrue(text, text.contains("CONFIG:\n  Принят успешно: true"))
        assertTrue(text, text.contains("ANDROID SNAPSHOT:\n  Принят успешно: true"))
        assertTrue(text, text.contains("schema_version: 1") && text.contains("payload_size_le: 256"))
        assertTrue(snapshotSequence() > firstSequence)
        // Every info frame's ACK came within its wait, and no frame was refused or dropped.
        assertTrue(text, text.endsWith("Последняя ошибка: нет"))

        // Service, activity and board are torn down so nothing keeps running into the next test.
        service.destroy()
        activity.pause().stop().destroy()
        board.stop()
    }

    @Test
    fun `a withheld permission is requested, the grant connects and a detach disconnects`() {
        board.attach(permissionGranted = false)
        AppHost.startMainActivity()
        val service = AppHost.runRequestedService()!!
        // With permission withheld the state must reach PERMISSION_REQUESTED. The grant then leads
        // to CONNECTED and the detach to DISCONNECTED.
        assertTrue(AppHost.runUntil { usbState().connectionState == UsbConnectionState.PERMISSION_REQUESTED })

        board.grantPermission()
        assertTrue(AppHost.runUntil { usbState().connectionState == UsbConnectionState.CONNECTED })

        board.detach()
        assertTrue(AppHost.runUntil { usbState().connectionState == UsbConnectionState.DISCONNECTED })
        service.destroy()
        board.stop()
    }

    @Test
    @Config(shadows = [BoardUsbManager::class, LineCodingRefused::class])
    fun `a port that refuses its line parameters ends in ERROR and is closed again`() {
        board.attach(permissionGranted = true)
        AppHost.startMainActivity()
        val service = AppHost.runRequestedService()!!
        // With every control transfer failing, connecting ends in ERROR. The error names
        // SET_LINE_CODING, and exactly one interface is released.
        assertTrue(AppHost.runUntil { usbState().connectionState == UsbConnectionState.ERROR })

        assertTrue(SystemStateRepository.getState().lastError!!.contains("SET_LINE_CODING"))
        assertEquals(1, LineCodingRefused.releasedInterfaces)
        service.destroy()
        board.stop()
    }
}

/** A board connection that refuses SET_LINE_CODING and counts the interfaces the app releases. */
@Implements(UsbDeviceConnection::class)
class LineCodingRefused : ShadowUsbDeviceConnection() {
    /**
     * Returns -1 for every control transfer, so the line-coding request fails.
     */
    @Implementation
    override fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int
    ): Int = -1

    @Implementation
    override fun releaseInterface(usbInterface: UsbInterface?): Boolean {
        // Counted before delegating to the default shadow behaviour, which the test then checks
        // for a single release.
        releasedInterfaces++
        return super.releaseInterface(usbInterface)
    }

    companion object {
        @Volatile
        var releasedInterfaces = 0
    }
}
