/*
 * Runs the app's single screen. It starts the core service, hides the diagnostics and direction
 * tabs behind a tester PIN kept in shared preferences, and while started polls
 * SystemStateRepository every half second to redraw the diagnostics text, the compass and the raw
 * GNSS course readout. onCreate must bind every view, including the seven course-filter inputs,
 * before tab setup and the first refreshState, because those paths touch lateinit fields.
 * testerAccessGranted and selectedTabPosition are shared state: showTab and refreshState read the
 * flag and show nothing until it is true. Filter thresholds typed by the tester are parsed,
 * validated, saved through GnssCourseFilterSettingsRepository and pushed into
 * SystemStateRepository.
 */
package com.bravizo.media

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bravizo.media.diagnostics.DiagnosticsFormatter
import com.bravizo.media.gps.course.GnssCourseDecisionMode
import com.bravizo.media.gps.course.GnssCourseFilterSettings
import com.bravizo.media.gps.course.GnssCourseFilterSettingsRepository
import com.bravizo.media.gps.course.GnssCourseRejectReason
import com.bravizo.media.model.GnssCourseState
import com.bravizo.media.model.SystemStateRepository
import com.bravizo.media.service.CoreServiceLauncher
import com.bravizo.media.ui.CompassView
import com.google.android.material.tabs.TabLayout
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Bound to the main looper so the periodic refresh runs on the UI thread, where the views it
     * writes may be touched.
     */
    private val diagnosticsHandler = Handler(Looper.getMainLooper())

    private lateinit var compassView: CompassView
    private lateinit var directionLabelText: TextView
    private lateinit var directionStatusText: TextView
    private lateinit var directionRawDataText: TextView
    private lateinit var diagnosticsText: TextView
    private lateinit var mainTabs: TabLayout
    private lateinit var diagnosticsContainer: View
    private lateinit var directionContainer: View
    private lateinit var userIntroContainer: View
    private lateinit var testerPinInput: EditText
    /**
     * Kept even while access is denied, so the tab chosen before PIN entry or restored from a
     * saved bundle is the one shown once access is granted.
     */
    private var selectedTabPosition = TAB_DIAGNOSTICS
    /**
     * Loaded from preferences in onCreate and only ever set to true in this class; showTab,
     * applyTesterAccessState and refreshState all branch on it.
     */
    private var testerAccessGranted = false

    private lateinit var normalMinSpeedKmhInput: EditText
    private lateinit var slowMinSpeedKmhInput: EditText
    private lateinit var normalMaxAccuracyMetersInput: EditText
    private lateinit var normalMaxBearingAccuracyDegreesInput: EditText
    private lateinit var slowMaxAccuracyMetersInput: EditText
    private lateinit var slowMaxBearingAccuracyDegreesInput: EditText
    private lateinit var slowMinDisplacementMetersInput: EditText

    /**
     * Used only to detect whether any threshold field has focus, so the periodic refresh does not
     * overwrite text being typed.
     */
    private lateinit var settingsInputs: List<EditText>

    /**
     * Each run reposts itself after DIAGNOSTICS_REFRESH_MS, forming a loop that lives from onStart
     * to onStop; removing the callback in onStop is what ends it.
     */
    private val diagnosticsRefresh = object : Runnable {
        override fun run() {
            refreshState()
            diagnosticsHandler.postDelayed(this, DIAGNOSTICS_REFRESH_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // With edge-to-edge drawing the root view would sit under the status and navigation bars,
        // so it is padded by the system bar insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        mainTabs = findViewById(R.id.mainTabs)
        userIntroContainer = findViewById(R.id.userIntroContainer)
        testerPinInput = findViewById(R.id.testerPinInput)
        diagnosticsContainer = findViewById(R.id.diagnosticsContainer)
        directionContainer = findViewById(R.id.directionContainer)
        diagnosticsText = findViewById(R.id.diagnosticsText)
        directionLabelText = findViewById(R.id.directionLabelText)
        directionStatusText = findViewById(R.id.directionStatusText)
        directionRawDataText = findViewById(R.id.directionRawDataText)
        compassView = findViewById(R.id.compassView)

        // Must come before refreshState and setupDirectionSettingsActions, which read the lateinit
        // input fields and settingsInputs.
        bindDirectionSettingsViews()
        // Falls back to the diagnostics tab on first launch or when the bundle lacks the key.
        selectedTabPosition = savedInstanceState?.getInt(STATE_SELECTED_TAB, TAB_DIAGNOSTICS) ?: TAB_DIAGNOSTICS

        startCoreService()
        // Read before setupTabs because showTab, called from there, hides both containers while
        // this flag is false.
        testerAccessGranted = isTesterAccessSaved()

        setupTesterAccessGate()
        setupTabs()
        setupDirectionSettingsActions()
        // Runs after setupTabs so the intro, tab bar and containers end in the state matching the
        // saved access flag.
        applyTesterAccessState()
        requestRuntimePermissionsIfNeeded()
        refreshState()
    }

    override fun onStart() {
        super.onStart()
        // Called directly rather than posted so the screen refreshes at once instead of after the
        // first 500 ms delay.
        diagnosticsRefresh.run()
    }

    override fun onStop() {
        // Only pending posts are removed; a later onStart restarts the loop, so there is never
        // more than one chain when start and stop alternate.
        diagnosticsHandler.removeCallbacks(diagnosticsRefresh)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_SELECTED_TAB, selectedTabPosition)
    }

    private fun setupTabs() {
        mainTabs.addTab(mainTabs.newTab().setText(R.string.tab_diagnostics))
        mainTabs.addTab(mainTabs.newTab().setText(R.string.tab_direction))
        mainTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        // Selecting an already selected tab does not fire onTabSelected, so showTab is also called
        // explicitly to set container visibility in every case.
        mainTabs.getTabAt(selectedTabPosition)?.select()
        showTab(selectedTabPosition)
    }

    /**
     * The position is stored before the access check, so a selection made while locked is
     * remembered.
     */
    private fun showTab(position: Int) {
        selectedTabPosition = position
        if (!testerAccessGranted) {
            diagnosticsContainer.visibility = View.GONE
            directionContainer.visibility = View.GONE
            return
        }

        // Only positions 0 and 1 map to a container; any other value hides both.
        diagnosticsContainer.visibility = if (position == TAB_DIAGNOSTICS) View.VISIBLE else View.GONE
        directionContainer.visibility = if (position == TAB_DIRECTION) View.VISIBLE else View.GONE
    }

    private fun setupTesterAccessGate() {
        findViewById<Button>(R.id.enterTesterModeButton).setOnClickListener {
            tryOpenTesterInterface()
        }

        // Lets the keyboard's Done action submit the PIN like the button; other actions are left
        // to default handling by returning false.
        testerPinInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                tryOpenTesterInterface()
                true
            } else {
                false
            }
        }
    }

    /**
     * Compares the trimmed input with TESTER_PIN. On mismatch it shows an error and selects the
     * text for retyping. On a match access is persisted first, and if the write fails the flag
     * stays false for this session too, so the gate state always matches storage.
     */
    private fun tryOpenTesterInterface() {
        val enteredPin = testerPinInput.text.toString().trim()

        if (enteredPin != TESTER_PIN) {
            Toast.makeText(this, R.string.tester_pin_error, Toast.LENGTH_SHORT).show()
            testerPinInput.selectAll()
            return
        }

        val saved = saveTesterAccess()
        if (!saved) {
            Toast.makeText(this, R.string.tester_pin_save_error, Toast.LENGTH_SHORT).show()
            return
        }

        testerAccessGranted = true
        // Clears the entered PIN so it is not left in the field after unlocking.
        testerPinInput.text.clear()
        applyTesterAccessState()
        refreshState()
    }

    /**
     * Switches between the intro screen and the tab bar; when granted, the container for the
     * remembered tab is shown through showTab.
     */
    private fun applyTesterAccessState() {
        if (testerAccessGranted) {
            userIntroContainer.visibility = View.GONE
            mainTabs.visibility = View.VISIBLE
            showTab(selectedTabPosition)
        } else {
            userIntroContainer.visibility = View.VISIBLE
            mainTabs.visibility = View.GONE
            diagnosticsContainer.visibility = View.GONE
            directionContainer.visibility = View.GONE
        }
    }

    private fun isTesterAccessSaved(): Boolean {
        return getSharedPreferences(TESTER_ACCESS_PREFERENCES, MODE_PRIVATE)
            .getBoolean(KEY_TESTER_ACCESS_GRANTED, false)
    }

    /**
     * commit writes synchronously and returns whether the write succeeded, which
     * tryOpenTesterInterface needs to decide whether to unlock.
     */
    private fun saveTesterAccess(): Boolean {
        return getSharedPreferences(TESTER_ACCESS_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_TESTER_ACCESS_GRANTED, true)
            .commit()
    }

    /**
     * Requests only the permissions still missing, in one dialog; POST_NOTIFICATIONS exists as a
     * runtime permission only from API 33, so it is checked only there. Results arrive in
     * onRequestPermissionsResult under RUNTIME_PERMISSIONS_REQUEST_CODE.
     */
    private fun requestRuntimePermissionsIfNeeded() {
        val missingPermissions = mutableListOf<String>()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                missingPermissions.toTypedArray(),
                RUNTIME_PERMISSIONS_REQUEST_CODE
            )
        }
    }

    private fun startCoreService() {
        CoreServiceLauncher.start(this)
    }

    /**
     * refreshTime runs on every tick even while locked; everything after the access check only
     * feeds views that are hidden until unlock. Settings are read fresh each tick so the threshold
     * readout follows saved changes.
     */
    private fun refreshState() {
        SystemStateRepository.refreshTime()
        if (!testerAccessGranted) return

        val state = SystemStateRepository.getState()
        val settings = GnssCourseFilterSettingsRepository.getSettings(this)

        diagnosticsText.text = DiagnosticsFormatter.format(state)
        directionLabelText.text = state.gnssCourse.directionLabel
        // hasBearing decides whether the status names GNSS as the source or reports the default
        // north fallback.
        directionStatusText.text = if (state.gnssCourse.hasBearing) {
            getString(R.string.direction_source_gnss)
        } else {
            getString(R.string.direction_source_default_north)
        }
        compassView.bearingDegrees = state.gnssCourse.bearingDegrees
        directionRawDataText.text = formatDirectionRawData(state.gnssCourse, settings)
        // Keeps the inputs in sync with stored settings except while one of them has focus.
        updateSettingsInputsIfIdle(settings)
    }

    private fun bindDirectionSettingsViews() {
        normalMinSpeedKmhInput = findViewById(R.id.normalMinSpeedKmhInput)
        slowMinSpeedKmhInput = findViewById(R.id.slowMinSpeedKmhInput)
        normalMaxAccuracyMetersInput = findViewById(R.id.normalMaxAccuracyMetersInput)
        normalMaxBearingAccuracyDegreesInput = findViewById(R.id.normalMaxBearingAccuracyDegreesInput)
        slowMaxAccuracyMetersInput = findViewById(R.id.slowMaxAccuracyMetersInput)
        slowMaxBearingAccuracyDegreesInput = findViewById(R.id.slowMaxBearingAccuracyDegreesInput)
        slowMinDisplacementMetersInput = findViewById(R.id.slowMinDisplacementMetersInput)

        settingsInputs = listOf(
            normalMinSpeedKmhInput,
            slowMinSpeedKmhInput,
            normalMaxAccuracyMetersInput,
            normalMaxBearingAccuracyDegreesInput,
            slowMaxAccuracyMetersInput,
            slowMaxBearingAccuracyDegreesInput,
            slowMinDisplacementMetersInput
        )
    }

    /**
     * Apply parses all fields; an unparsable or invalid set, or a failed save, shows the same
     * invalid toast and changes nothing. On success the inputs are rewritten in canonical form,
     * the new thresholds go to SystemStateRepository and the screen refreshes. Reset takes the
     * defaults returned by the repository and follows the same path.
     */
    private fun setupDirectionSettingsActions() {
        findViewById<Button>(R.id.applyDirectionSettingsButton).setOnClickListener {
            val newSettings = readSettingsFromInputs()

            if (newSettings == null) {
                Toast.makeText(this, R.string.direction_settings_invalid, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val saved = GnssCourseFilterSettingsRepository.saveSettings(this, newSettings)
            if (!saved) {
                Toast.makeText(this, R.string.direction_settings_invalid, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Rewriting normalizes what the user typed, for example "1,50" becomes "1.5".
            updateSettingsInputs(newSettings)
            SystemStateRepository.setGnssCourseFilterSettings(newSettings)
            Toast.makeText(this, R.string.direction_settings_saved, Toast.LENGTH_SHORT).show()
            refreshState()
        }

        findViewById<Button>(R.id.resetDirectionSettingsButton).setOnClickListener {
            val defaults = GnssCourseFilterSettingsRepository.resetToDefaults(this)
            updateSettingsInputs(defaults)
            SystemStateRepository.setGnssCourseFilterSettings(defaults)
            Toast.makeText(this, R.string.direction_settings_reset_done, Toast.LENGTH_SHORT).show()
            refreshState()
        }
    }

    private fun updateSettingsInputsIfIdle(settings: GnssCourseFilterSettings) {
        // Example: if the slow displacement field has focus, every 500 ms refresh skips all seven
        // fields, not just the focused one.
        val userIsEditing = settingsInputs.any { it.hasFocus() }
        if (userIsEditing) return

        updateSettingsInputs(settings)
    }

    private fun updateSettingsInputs(settings: GnssCourseFilterSettings) {
        normalMinSpeedKmhInput.setText(formatFloat(settings.normalMinSpeedKmh))
        slowMinSpeedKmhInput.setText(formatFloat(settings.slowMinSpeedKmh))
        normalMaxAccuracyMetersInput.setText(formatFloat(settings.normalMaxAccuracyMeters))
        normalMaxBearingAccuracyDegreesInput.setText(formatFloat(settings.normalMaxBearingAccuracyDegrees))
        slowMaxAccuracyMetersInput.setText(formatFloat(settings.slowMaxAccuracyMeters))
        slowMaxBearingAccuracyDegreesInput.setText(formatFloat(settings.slowMaxBearingAccuracyDegrees))
        slowMinDisplacementMetersInput.setText(formatFloat(settings.slowMinDisplacementMeters))
    }

    /**
     * Any empty or non-numeric field makes the whole read return null at once through the elvis
     * return, before GnssCourseFilterSettings.isValid checks the values together.
     */
    private fun readSettingsFromInputs(): GnssCourseFilterSettings? {
        val newSettings = GnssCourseFilterSettings(
            normalMinSpeedKmh = readFloatOrNull(normalMinSpeedKmhInput) ?: return null,
            slowMinSpeedKmh = readFloatOrNull(slowMinSpeedKmhInput) ?: return null,
            normalMaxAccuracyMeters = readFloatOrNull(normalMaxAccuracyMetersInput) ?: return null,
            normalMaxBearingAccuracyDegrees = readFloatOrNull(normalMaxBearingAccuracyDegreesInput) ?: return null,
            slowMaxAccuracyMeters = readFloatOrNull(slowMaxAccuracyMetersInput) ?: return null,
            slowMaxBearingAccuracyDegrees = readFloatOrNull(slowMaxBearingAccuracyDegreesInput) ?: return null,
            slowMinDisplacementMeters = readFloatOrNull(slowMinDisplacementMetersInput) ?: return null
        )

        return if (GnssCourseFilterSettings.isValid(newSettings)) newSettings else null
    }

    /**
     * Builds the multi-line text for the direction tab: raw fix fields, the filter decision, then
     * the current thresholds. Each raw field is followed by a true or false showing whether it was
     * present; when rawData is null every value prints the placeholder and every flag prints
     * false.
     */
    private fun formatDirectionRawData(
        courseState: GnssCourseState,
        currentSettings: GnssCourseFilterSettings
    ): String {
        val rawData = courseState.rawData

        return buildString {
            appendLine("Сырые GNSS-данные")
            appendLine("bearing: ${formatDegrees(rawData?.bearingDegrees)} (${rawData?.bearingDegrees != null})")
            appendLine("speed: ${formatMetersPerSecond(rawData?.speedMetersPerSecond)} (${rawData?.speedMetersPerSecond != null})")
            appendLine("speedKmh: ${formatKmh(rawData?.speedKmh)}")
            appendLine("accuracy: ${formatMeters(rawData?.accuracyMeters)} (${rawData?.accuracyMeters != null})")
            appendLine("bearingAccuracy: ${formatDegrees(rawData?.bearingAccuracyDegrees)} (${rawData?.bearingAccuracyDegrees != null})")
            appendLine("lat: ${formatCoordinate(rawData?.latitude)}")
            appendLine("lon: ${formatCoordinate(rawData?.longitude)}")
            appendLine("time: ${courseState.lastUpdateTime ?: "нет"}")
            appendLine()
            appendLine("Решение фильтра")
            appendLine("mode: ${courseState.decisionMode.toDisplayText()}")
            appendLine("reject: ${courseState.rejectReason.toDisplayText()}")
            appendLine("accepted: ${courseState.hasBearing}")
            appendLine("current: ${formatDegrees(courseState.bearingDegrees)}")
            appendLine("label: ${courseState.directionLabel}")
            // Printed as two uppercase hex digits, for example a code of 10 shows as 0x0A.
            appendLine("usb: 0x%02X".format(courseState.usbCompassCode))
            appendLine()
            appendLine("Текущие пороги")
            appendLine("normal speed: ${formatKmh(currentSettings.normalMinSpeedKmh)}")
            appendLine("slow speed: ${formatKmh(currentSettings.slowMinSpeedKmh)}")
            appendLine("normal accuracy: ${formatMeters(currentSettings.normalMaxAccuracyMeters)}")
            appendLine("normal bearing acc: ${formatDegrees(currentSettings.normalMaxBearingAccuracyDegrees)}")
            appendLine("slow accuracy: ${formatMeters(currentSettings.slowMaxAccuracyMeters)}")
            appendLine("slow bearing acc: ${formatDegrees(currentSettings.slowMaxBearingAccuracyDegrees)}")
            appendLine("slow displacement: ${formatMeters(currentSettings.slowMinDisplacementMeters)}")
        }
    }

    /**
     * Trims and accepts a comma as the decimal separator, so " 2,5 " parses to 2.5; text such as
     * "abc" or an empty field gives null.
     */
    private fun readFloatOrNull(input: EditText): Float? {
        return input.text.toString()
            .trim()
            .replace(',', '.')
            .toFloatOrNull()
    }

    private fun formatDegrees(value: Float?): String {
        return value?.let { "${formatFloat(it)}°" } ?: "нет"
    }

    private fun formatMeters(value: Float?): String {
        return value?.let { "${formatFloat(it)} м" } ?: "нет"
    }

    private fun formatMetersPerSecond(value: Float?): String {
        return value?.let { "${formatFloat(it)} м/с" } ?: "нет"
    }

    private fun formatKmh(value: Float?): String {
        return value?.let { "${formatFloat(it)} км/ч" } ?: "нет"
    }

    /**
     * Six decimal places with Locale.US, so coordinates always use a dot regardless of the device
     * locale.
     */
    private fun formatCoordinate(value: Double?): String {
        return value?.let { String.format(Locale.US, "%.6f", it) } ?: "нет"
    }

    /**
     * Rounds to two decimals, then strips trailing zeros and a trailing dot: 2.5 gives "2.50" then
     * "2.5", and 10.0 gives "10.00", "10." then "10". Locale.US guarantees the separator is a dot,
     * which the trimming relies on.
     */
    private fun formatFloat(value: Float): String {
        return String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')
    }

    /**
     * The when has no else branch, so adding a decision mode makes this fail to compile until a
     * label is added here.
     */
    private fun GnssCourseDecisionMode.toDisplayText(): String {
        return when (this) {
            GnssCourseDecisionMode.DEFAULT_NORTH -> "север по умолчанию"
            GnssCourseDecisionMode.NORMAL_MOVEMENT -> "обычное движение"
            GnssCourseDecisionMode.SLOW_CONFIRMED_MOVEMENT -> "медленное движение"
            GnssCourseDecisionMode.HOLD_LAST_COURSE -> "удержание курса"
        }
    }

    /**
     * Same exhaustive mapping for reject reasons; each filter outcome gets its own readable label.
     */
    private fun GnssCourseRejectReason.toDisplayText(): String {
        return when (this) {
            GnssCourseRejectReason.NONE -> "нет"
            GnssCourseRejectReason.NO_BEARING -> "нет bearing"
            GnssCourseRejectReason.NO_SPEED -> "нет speed"
            GnssCourseRejectReason.NO_ACCURACY -> "нет accuracy"
            GnssCourseRejectReason.LOW_SPEED -> "низкая скорость"
            GnssCourseRejectReason.BAD_ACCURACY -> "плохая точность координат"
            GnssCourseRejectReason.BAD_BEARING_ACCURACY -> "плохая точность курса"
            GnssCourseRejectReason.NO_COORDINATES -> "нет координат"
            GnssCourseRejectReason.MISSING_BEARING_ACCURACY_DISPLACEMENT_NOT_CONFIRMED -> {
                "нет точности курса, смещение не подтверждено"
            }
            GnssCourseRejectReason.SLOW_DISPLACEMENT_NOT_CONFIRMED -> "медленное смещение не подтверждено"
        }
    }

    /**
     * Any result for this request code, whether granted or denied, restarts the service and
     * refreshes the screen.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode != RUNTIME_PERMISSIONS_REQUEST_CODE) return

        // Started again so the service can pick up a location permission granted just now;
        // starting it when it already runs is what onCreate also does.
        startCoreService()
        refreshState()
    }

    private companion object {
        const val TAB_DIAGNOSTICS = 0
        const val TAB_DIRECTION = 1
        const val STATE_SELECTED_TAB = "state_selected_tab"
        /**
         * Period of the diagnostics loop; also the longest that settings saved elsewhere can take
         * to appear in idle inputs.
         */
        const val DIAGNOSTICS_REFRESH_MS = 500L
        /**
         * Matched in onRequestPermissionsResult to ignore results from other requests.
         */
        const val RUNTIME_PERMISSIONS_REQUEST_CODE = 510
        /**
         * Compared with the trimmed PIN input in tryOpenTesterInterface.
         */
        const val TESTER_PIN = "25256"
        const val TESTER_ACCESS_PREFERENCES = "tester_access_preferences"
        /**
         * Boolean written once on successful PIN entry and read on every onCreate.
         */
        const val KEY_TESTER_ACCESS_GRANTED = "is_tester_access_granted"
    }
}
