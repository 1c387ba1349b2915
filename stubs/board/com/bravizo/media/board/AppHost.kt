// The host's part of the start under Robolectric, which stands in for Android (a host program that
// is not rebuilt): it runs what a device would run on its own. Shared by the launcher and the tests.
package com.bravizo.media.board

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.EditText
import com.bravizo.media.MainActivity
import com.bravizo.media.R
import com.bravizo.media.service.CoreService
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

object AppHost {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun startMainActivity(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Robolectric only records start requests; a device would create the service once and hand
     * it each request, so this does.
     */
    fun runRequestedService(): ServiceController<CoreService>? {
        var controller: ServiceController<CoreService>? = null
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return controller
            controller = (controller ?: Robolectric.buildService(CoreService::class.java, intent).create())
                .withIntent(intent).startCommand(0, 1)
        }
    }

    /** Types [pin] into the tester gate and presses its button. */
    fun enterPin(activity: MainActivity, pin: String) {
        activity.findViewById<EditText>(R.id.testerPinInput).setText(pin)
        activity.findViewById<Button>(R.id.enterTesterModeButton).performClick()
    }

    fun selectTab(activity: MainActivity, position: Int) {
        activity.findViewById<TabLayout>(R.id.mainTabs).getTabAt(position)?.select()
    }

    fun grantPermissions(vararg permissions: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
    }

    fun setGpsProviderEnabled(enabled: Boolean) {
        shadowOf(context.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
    }

    /** A fix as the GPS provider gives it; a null field is one the fix lacks. */
    fun giveFix(
        latitude: Double,
        longitude: Double,
        speedMetersPerSecond: Float?,
        bearingDegrees: Float?,
        accuracyMeters: Float?,
        bearingAccuracyDegrees: Float?
    ) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            speedMetersPerSecond?.let { speed = it }
            bearingDegrees?.let { bearing = it }
            accuracyMeters?.let { accuracy = it }
            bearingAccuracyDegrees?.let { this.bearingAccuracyDegrees = it }
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
        runFor(0)
    }

    /**
     * Runs the main looper while real time passes for the I/O threads; each step advances its
     * clock by the real time that passed, so the app's clock keeps in step with real time.
     */
    fun runFor(millis: Long) {
        var last = System.currentTimeMillis()
        val end = last + millis
        do {
            if (millis > 0) Thread.sleep(STEP_MS)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
        } while (now < end)
    }

    /** Runs until [condition] holds, at most [timeoutMs]; returns whether it held. */
    fun runUntil(timeoutMs: Long = 5_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            runFor(STEP_MS)
        }
        return true
    }

    private const val STEP_MS = 10L
}
