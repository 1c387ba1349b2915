// The start: Robolectric stands in for the Android host, and this launcher is the host's part and
// no more. Run by the README's start command; the normal test run leaves it out.
package com.bravizo.media.board

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.bravizo.media.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BoardUsbManager::class], qualifiers = "w400dp-h1400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /** Surefire names the project's folder; relative paths start there, absolute ones are read as given. */
    private val baseDir = File(System.getProperty("basedir", "."))

    @Test
    fun start() {
        val board = Stm32Board(AppHost.context).apply { attach(permissionGranted = true) }
        AppHost.grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
        )
        AppHost.setGpsProviderEnabled(true)
        val activityController = AppHost.startMainActivity()
        val serviceController = AppHost.runRequestedService()
        val activity = activityController.get()

        System.getProperty("bravizo.pin")?.let { pin -> AppHost.enterPin(activity, pin) }
        System.getProperty("bravizo.tab")?.let { tab -> AppHost.selectTab(activity, tab.toInt()) }
        // One fix a line: latitude, longitude, speed m/s, bearing °, accuracy m, bearing accuracy °.
        val fixes = System.getProperty("bravizo.fixes")?.let { baseDir.resolve(it).readLines() }.orEmpty()
            .filter { it.isNotBlank() }
            .map { line -> line.split(",").map { it.trim().toDoubleOrNull() } }
        val seconds = System.getProperty("bravizo.seconds", "5").toInt()
        for (second in 0 until seconds) {
            fixes.getOrNull(second)?.let { fix ->
                AppHost.giveFix(
                    fix[0] ?: 0.0, fix[1] ?: 0.0, fix[2]?.toFloat(), fix[3]?.toFloat(),
                    fix[4]?.toFloat(), fix[5]?.toFloat()
                )
            }
            AppHost.runFor(1_000)
        }

        println("===== Diagnostics =====")
        println(activity.findViewById<TextView>(R.id.diagnosticsText).text)
        println("===== Direction =====")
        for (id in listOf(R.id.directionLabelText, R.id.directionStatusText, R.id.directionRawDataText)) {
            println(activity.findViewById<TextView>(id).text)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val screenshot = File(baseDir, "target/app-start.png")
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${screenshot.absolutePath}")

        activityController.pause().stop().destroy()
        serviceController?.destroy()
        board.stop()
    }
}
