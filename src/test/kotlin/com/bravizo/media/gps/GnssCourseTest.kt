/*
 * End-to-end Robolectric test in which location is granted and the GPS provider is enabled. Fixes
 * fed through AppHost travel via the running CoreService to the direction tab. Its label and raw
 * data text are read after idling the main looper, across three steps: an accepted fix, a held
 * course and the fallback to north.
 */
package com.bravizo.media.gps

import android.Manifest
import android.os.Looper
import android.widget.TextView
import com.bravizo.media.R
import com.bravizo.media.board.AppHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GnssCourseTest {

    @Test
    fun `GPS fixes reach the direction tab through the running service`() {
        AppHost.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        AppHost.setGpsProviderEnabled(true)
        val activity = AppHost.startMainActivity().get()
        val service = AppHost.runRequestedService()!!
        AppHost.enterPin(activity, "25256")
        AppHost.selectTab(activity, 1)
        fun label() = activity.findViewById<TextView>(R.id.directionLabelText).text.toString()
        fun rawData(): String {
            // Each read first idles the main looper for one second so the tab has refreshed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
            return activity.findViewById<TextView>(R.id.directionRawDataText).text.toString()
        }

        // 20f / 3.6f is 20 km/h in m/s with bearing 90, which is accepted in the normal mode.
        AppHost.giveFix(55.75, 37.61, 20f / 3.6f, 90f, 3f, 5f)
        var text = rawData()
        assertEquals("Восток", label())
        assertTrue(text, text.contains("usb: 0x09") && text.contains("mode: обычное движение"))

        // 0.1 km/h is rejected as low speed, so the label keeps the earlier course instead of
        // bearing 200.
        AppHost.giveFix(55.75, 37.61, 0.1f / 3.6f, 200f, 3f, 5f)
        text = rawData()
        assertEquals("Восток", label())
        assertTrue(text, text.contains("mode: удержание курса") && text.contains("reject: низкая скорость"))

        // With the provider off, the text shows the default-north mode with a no-bearing reason,
        // and the label changes accordingly.
        AppHost.setGpsProviderEnabled(false)
        text = rawData()
        assertEquals("Север", label())
        assertTrue(text, text.contains("mode: север по умолчанию") && text.contains("reject: нет bearing"))
        service.destroy()
    }
}
