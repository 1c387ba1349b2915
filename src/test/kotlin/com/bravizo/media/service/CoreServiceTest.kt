/*
 * Robolectric tests of the service's three start paths: MainActivity's start request, the boot
 * broadcasts handled by BootReceiver and a USB attach through UsbAttachProxyActivity. The first
 * test runs the requested service and reads each subsystem's status from the diagnostics text and
 * the title from the foreground notification. The others check only that CoreService is the
 * service started next.
 */
package com.bravizo.media.service

import android.app.Notification
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import android.widget.TextView
import com.bravizo.media.R
import com.bravizo.media.board.AppHost
import com.bravizo.media.model.BootReceiverStatus
import com.bravizo.media.model.CoreServiceStatus
import com.bravizo.media.model.SystemStateRepository
import com.bravizo.media.usb.UsbAttachProxyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreServiceTest {

    /**
     * Consumes one recorded service start, and gives null when none is left.
     */
    private fun nextStartedServiceName() =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.component?.className

    @Test
    fun `the service that MainActivity starts runs its subsystems in the foreground`() {
        val activity = AppHost.startMainActivity().get()
        val service = AppHost.runRequestedService()!!
        AppHost.enterPin(activity, "25256")

        val text = activity.findViewById<TextView>(R.id.diagnosticsText).text.toString()
        // Each subsystem's status line appears once startCore has run to the end.
        for (line in listOf("Foreground service: RUNNING", "GPS: INITIALIZED", "USB: INITIALIZED", "Media: INITIALIZED")) {
            assertTrue(text, text.contains(line))
        }
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(
            activity.getString(R.string.core_service_notification_title),
            notification.extras.getString(Notification.EXTRA_TITLE)
        )

        // destroy runs onDestroy, which records STOPPED.
        service.destroy()
        assertEquals(CoreServiceStatus.STOPPED, SystemStateRepository.getState().coreServiceStatus)
    }

    @Test
    fun `boot broadcasts record what they were and start the service`() {
        val context = AppHost.context
        for ((action, status) in listOf(
            Intent.ACTION_BOOT_COMPLETED to BootReceiverStatus.BOOT_COMPLETED_RECEIVED,
            "android.intent.action.QUICKBOOT_POWERON" to BootReceiverStatus.QUICK_BOOT_RECEIVED
        )) {
            // Sent to this package and delivered once the main looper is idled. Each pass then
            // checks the recorded status and consumes one service start.
            context.sendBroadcast(Intent(action).setPackage(context.packageName))
            shadowOf(Looper.getMainLooper()).idle()

            assertEquals(status, SystemStateRepository.getState().bootReceiverStatus)
            assertEquals(CoreService::class.java.name, nextStartedServiceName())
        }
    }

    @Test
    fun `a USB attach starts the service and the proxy closes itself`() {
        val proxy = Robolectric.buildActivity(
            UsbAttachProxyActivity::class.java,
            Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        ).setup().get()

        // By the end of setup the proxy is already finishing and CoreService has been requested.
        assertTrue(proxy.isFinishing)
        assertEquals(CoreService::class.java.name, nextStartedServiceName())
    }
}
