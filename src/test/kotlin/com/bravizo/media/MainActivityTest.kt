/*
 * Robolectric tests of MainActivity, driven through AppHost helpers. They cover the PIN gate that
 * hides the tabs, tab selection, and the diagnostics text refreshed on the main looper. They also
 * cover the direction settings form, which validates, saves and publishes
 * GnssCourseFilterSettings, and the permission request on first launch. Toast text and view
 * visibility are what most checks observe, and several call recreate to show that state survives a
 * rebuilt activity.
 */
package com.bravizo.media

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.bravizo.media.board.AppHost
import com.bravizo.media.gps.course.GnssCourseFilterSettings
import com.bravizo.media.gps.course.GnssCourseFilterSettingsRepository
import com.bravizo.media.model.SystemStateRepository
import com.bravizo.media.service.CoreService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Extension helpers so assertions read a view of the activity by its id.
     */
    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility
    private fun MainActivity.input(id: Int) = findViewById<EditText>(id)

    @Test
    fun `the tester gate refuses a wrong or empty PIN and stays open for 25256 across recreation`() {
        val controller = AppHost.startMainActivity()
        // A wrong PIN and an empty one must each give the error toast and leave only the intro
        // container visible, with tabs and diagnostics hidden.
        for (pin in listOf("12345", "")) {
            AppHost.enterPin(controller.get(), pin)
            assertEquals(controller.get().getString(R.string.tester_pin_error), ShadowToast.getTextOfLatestToast())
            assertEquals(View.VISIBLE, controller.get().visibility(R.id.userIntroContainer))
            assertEquals(View.GONE, controller.get().visibility(R.id.mainTabs))
            assertEquals(View.GONE, controller.get().visibility(R.id.diagnosticsContainer))
        }

        // After the accepted PIN the intro is hidden and the diagnostics container is the one
        // shown.
        AppHost.enterPin(controller.get(), "25256")
        assertEquals(View.GONE, controller.get().visibility(R.id.userIntroContainer))
        assertEquals(View.VISIBLE, controller.get().visibility(R.id.diagnosticsContainer))

        // recreate destroys and rebuilds the activity, so the open gate must survive into the new
        // instance.
        controller.recreate()
        assertEquals(View.GONE, controller.get().visibility(R.id.userIntroContainer))
        assertEquals(View.VISIBLE, controller.get().visibility(R.id.mainTabs))
    }

    @Test
    fun `a tab shows its own container alone and stays chosen across recreation`() {
        val controller = AppHost.startMainActivity()
        AppHost.enterPin(controller.get(), "25256")

        // Tab index 1 shows the direction container and hides the diagnostics container shown
        // after the PIN.
        AppHost.selectTab(controller.get(), 1)
        assertEquals(View.VISIBLE, controller.get().visibility(R.id.directionContainer))
        assertEquals(View.GONE, controller.get().visibility(R.id.diagnosticsContainer))

        // The chosen tab must also survive the rebuild.
        controller.recreate()
        assertEquals(View.VISIBLE, controller.get().visibility(R.id.directionContainer))
        assertEquals(View.GONE, controller.get().visibility(R.id.diagnosticsContainer))
    }

    @Test
    fun `the diagnostics tab shows the state again every 500 ms`() {
        val activity = AppHost.startMainActivity().get()
        AppHost.enterPin(activity, "25256")

        // The error is set after the PIN. Advancing the main looper by 500 ms lets the periodic
        // refresh redraw the text, which must end with that error line.
        SystemStateRepository.setLastError("проверка обновления")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        val text = activity.findViewById<TextView>(R.id.diagnosticsText).text.toString()
        assertTrue(text, text.startsWith("Bravizo Media"))
        assertTrue(text, text.endsWith("Последняя ошибка: проверка обновления"))
    }

    @Test
    fun `applied settings accept a decimal comma, are saved and reach the live state`() {
        val activity = AppHost.startMainActivity().get()
        AppHost.enterPin(activity, "25256")

        // Surrounding spaces and a comma as the decimal separator: " 2,50 " must be read as 2.5,
        // and the field must be rewritten as "2.5".
        activity.input(R.id.normalMinSpeedKmhInput).setText(" 2,50 ")
        activity.findViewById<Button>(R.id.applyDirectionSettingsButton).performClick()

        assertEquals(activity.getString(R.string.direction_settings_saved), ShadowToast.getTextOfLatestToast())
        assertEquals("2.5", activity.input(R.id.normalMinSpeedKmhInput).text.toString())
        // The value must reach both places: the stored settings read back through the repository
        // and the state published in SystemStateRepository.
        assertEquals(2.5f, GnssCourseFilterSettingsRepository.getSettings(activity).normalMinSpeedKmh)
        assertEquals(2.5f, SystemStateRepository.getState().gnssCourse.filterSettings.normalMinSpeedKmh)
    }

    @Test
    fun `a slow speed at or above the normal one, or a blank field, is refused and changes nothing`() {
        val activity = AppHost.startMainActivity().get()
        AppHost.enterPin(activity, "25256")

        // The first case sets a slow minimum speed of 1.5, which the test name calls not below the
        // normal minimum. The second leaves a field holding only a space. Each apply must give the
        // invalid toast and leave the stored settings equal to the defaults.
        for ((id, value) in listOf(R.id.slowMinSpeedKmhInput to "1.5", R.id.slowMinDisplacementMetersInput to " ")) {
            AppHost.runFor(500)
            activity.input(id).setText(value)
            activity.findViewById<Button>(R.id.applyDirectionSettingsButton).performClick()

            assertEquals(activity.getString(R.string.direction_settings_invalid), ShadowToast.getTextOfLatestToast())
            assertEquals(GnssCourseFilterSettings.defaults(), GnssCourseFilterSettingsRepository.getSettings(activity))
        }
    }

    @Test
    fun `reset brings the defaults back to the form, the storage and the live state`() {
        val activity = AppHost.startMainActivity().get()
        AppHost.enterPin(activity, "25256")
        // One field is changed and applied first, so the reset has something to undo.
        activity.input(R.id.slowMaxAccuracyMetersInput).setText("7")
        activity.findViewById<Button>(R.id.applyDirectionSettingsButton).performClick()

        activity.findViewById<Button>(R.id.resetDirectionSettingsButton).performClick()

        assertEquals(activity.getString(R.string.direction_settings_reset_done), ShadowToast.getTextOfLatestToast())
        // After the reset the form shows the default slow maximum accuracy as "3".
        assertEquals("3", activity.input(R.id.slowMaxAccuracyMetersInput).text.toString())
        assertEquals(GnssCourseFilterSettings.defaults(), GnssCourseFilterSettingsRepository.getSettings(activity))
        assertEquals(GnssCourseFilterSettings.defaults(), SystemStateRepository.getState().gnssCourse.filterSettings)
    }

    @Test
    fun `the first launch asks for the missing permissions and starts the service again on the answer`() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // Only coarse location is granted, so fine location and notifications are the ones left to
        // request. The service start is checked before any answer arrives.
        AppHost.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = AppHost.startMainActivity().get()
        assertEquals(CoreService::class.java.name, application.nextStartedService.component?.className)

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            request.requestedPermissions.toList()
        )
        // Every permission is denied, and the answer must still start the service again.
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        assertEquals(CoreService::class.java.name, application.nextStartedService.component?.className)

        AppHost.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // With all three granted, a fresh activity requests nothing.
        assertNull(shadowOf(AppHost.startMainActivity().get()).lastRequestedPermission)
    }
}
