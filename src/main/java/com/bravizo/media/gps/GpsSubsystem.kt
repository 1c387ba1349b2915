/*
 * Keeps a GPS location subscription alive and turns each fix into a filtered course state, which
 * it publishes to SystemStateRepository. initialize publishes a default north state and starts a
 * watcher that re-runs ensureLocationTracking every second. It also runs that check once in its
 * own coroutine. The check drops the subscription when the manager, fine-location permission or
 * GPS provider is missing, and registers it when none is active. Fixes from the listener and the
 * last known location go through handleLocation, which feeds GnssCourseFilter with the stored
 * filter settings. Each fallback path resets the filter and publishes north with an optional
 * error.
 */
package com.bravizo.media.gps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

import androidx.core.content.ContextCompat

import com.bravizo.media.gps.course.GnssCourseDecision
import com.bravizo.media.gps.course.GnssCourseDecisionMode
import com.bravizo.media.gps.course.GnssCourseFilter
import com.bravizo.media.gps.course.GnssCourseFilterSettings
import com.bravizo.media.gps.course.GnssCourseFilterSettingsRepository
import com.bravizo.media.gps.course.GnssCourseRawData
import com.bravizo.media.gps.course.GnssCourseRejectReason
import com.bravizo.media.model.GnssCourseState
import com.bravizo.media.model.SubsystemId
import com.bravizo.media.model.SubsystemState
import com.bravizo.media.model.SubsystemStatus
import com.bravizo.media.model.SystemStateRepository
import com.bravizo.media.model.SystemTimeProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class GpsSubsystem(private val appContext: Context) {

    /**
     * Main.immediate puts coroutine work on the main thread, the same looper the listener is
     * registered on. SupervisorJob keeps a failure in one launched coroutine from cancelling the
     * others.
     */
    private val subsystemScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Null when the service is unavailable; ensureLocationTracking then only publishes an error
     * state.
     */
    private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    private val courseFilter = GnssCourseFilter()

    /**
     * Stops a second watcher loop from starting if initialize runs more than once.
     */
    private var isWatcherStarted = false
    /**
     * Keeps requestLocationUpdates from being called again while the listener is active, and lets
     * removeLocationUpdates return early when nothing is registered.
     */
    private var isLocationUpdatesRegistered = false

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            handleLocation(location)
        }

        override fun onProviderEnabled(provider: String) {
            // Only the error is cleared here; the listener was dropped when the provider was
            // disabled, so the next watcher pass registers it again.
            publishDefaultCourseState(errorMessage = null)
        }

        override fun onProviderDisabled(provider: String) {
            // Clearing the registration flag lets the watcher request updates anew once the
            // provider is back.
            removeLocationUpdates()
            publishDefaultCourseState(errorMessage = "GPS_PROVIDER отключен")
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    fun initialize() {
        publishDefaultCourseState(errorMessage = null)
        ensureWatcherStarted()
        subsystemScope.launch {
            ensureLocationTracking()
        }
    }

    fun shutdown() {
        removeLocationUpdates()
        // After cancel, coroutines launched in this scope no longer run, so calling initialize
        // again starts neither the watcher nor the first check.
        subsystemScope.cancel()
    }

    private fun ensureWatcherStarted() {
        if (isWatcherStarted) return
        isWatcherStarted = true
        // Periodically re-checks permission and provider state so tracking recovers on its own.
        subsystemScope.launch {
            while (isActive) {
                ensureLocationTracking()
                delay(LOCATION_RECHECK_PERIOD_MS)
            }
        }
    }

    /**
     * Checks run in a fixed order: manager, then permission, then provider. Each failure publishes
     * its own error, and the permission and provider failures also drop the listener. When every
     * check passes and updates are already registered, the pass does nothing.
     */
    private fun ensureLocationTracking() {
        val currentLocationManager = locationManager
        if (currentLocationManager == null) {
            publishDefaultCourseState(errorMessage = "LocationManager недоступен")
            return
        }

        if (!hasFineLocationPermission()) {
            removeLocationUpdates()
            publishDefaultCourseState(errorMessage = "ACCESS_FINE_LOCATION не выдано")
            return
        }

        if (!currentLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            removeLocationUpdates()
            publishDefaultCourseState(errorMessage = "GPS_PROVIDER недоступен")
            return
        }

        if (!isLocationUpdatesRegistered) {
            try {
                // Asks for a fix every 1 s with no minimum distance, delivered on the main looper.
                currentLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    LOCATION_UPDATE_INTERVAL_MS,
                    LOCATION_UPDATE_DISTANCE_M,
                    locationListener,
                    Looper.getMainLooper()
                )
                isLocationUpdatesRegistered = true
                publishDefaultCourseState(errorMessage = null)

                // Runs after the default state is published, so a cached fix replaces the north
                // fallback at once instead of waiting for the first live update.
                currentLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?.let(::handleLocation)
            } catch (error: SecurityException) {
                // If getLastKnownLocation threw, the listener is already registered and this call
                // unregisters it; if the request itself threw, the flag is still false and the
                // call returns at once.
                removeLocationUpdates()
                publishDefaultCourseState(
                    errorMessage = error.message ?: "Нет доступа к GPS"
                )
            } catch (error: IllegalArgumentException) {
                removeLocationUpdates()
                publishDefaultCourseState(
                    errorMessage = error.message ?: "GPS_PROVIDER недоступен"
                )
            }
        }
    }

    private fun handleLocation(location: Location) {
        // A fix time of zero or less is treated as missing, so the current local time is used
        // instead.
        val updateTime = if (location.time > 0L) {
            SystemTimeProvider.formatEpochMillis(location.time)
        } else {
            SystemTimeProvider.getLocalDateTime()
        }
        // Settings are read again on every fix, so a change takes effect with the next update.
        val settings = GnssCourseFilterSettingsRepository.getSettings(appContext)
        val decision = courseFilter.evaluate(
            rawData = location.toRawData(updateTime),
            settings = settings
        )

        SystemStateRepository.setGnssCourseState(decision.toCourseState(settings))

        SystemStateRepository.setSubsystemStatus(
            SubsystemId.GPS,
            SubsystemState(status = SubsystemStatus.INITIALIZED)
        )
    }

    private fun publishDefaultCourseState(
        lastUpdateTime: String? = null,
        errorMessage: String?
    ) {
        // Every fallback clears the filter before north is published, so evaluation after an
        // outage or error starts from a reset filter.
        courseFilter.reset()
        val settings = GnssCourseFilterSettingsRepository.getSettings(appContext)
        SystemStateRepository.setGnssCourseState(
            GnssCourseState(
                bearingDegrees = null,
                usbCompassCode = GnssCourseCodec.NORTH_USB_CODE,
                directionLabel = GnssCourseCodec.NORTH_LABEL,
                lastUpdateTime = lastUpdateTime,
                hasBearing = false,
                decisionMode = GnssCourseDecisionMode.DEFAULT_NORTH,
                rejectReason = if (errorMessage == null) {
                    GnssCourseRejectReason.NONE
                } else {
                    GnssCourseRejectReason.NO_BEARING
                },
                filterSettings = settings
            )
        )

        SystemStateRepository.setSubsystemStatus(
            SubsystemId.GPS,
            SubsystemState(
                status = SubsystemStatus.INITIALIZED,
                lastError = errorMessage
            )
        )
    }

    private fun removeLocationUpdates() {
        // Returning early when nothing is registered skips a needless removeUpdates call; finally
        // clears the flag even if removal throws SecurityException.
        if (!isLocationUpdatesRegistered) return
        val currentLocationManager = locationManager ?: return
        try {
            currentLocationManager.removeUpdates(locationListener)
        } catch (_: SecurityException) {
        } finally {
            isLocationUpdatesRegistered = false
        }
    }

    private fun hasFineLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun Location.toRawData(updateTime: String): GnssCourseRawData {
        return GnssCourseRawData(
            latitude = latitude,
            longitude = longitude,
            bearingDegrees = if (hasBearing()) GnssCourseCodec.normalizeBearing(bearing) else null,
            speedMetersPerSecond = if (hasSpeed()) speed else null,
            accuracyMeters = if (hasAccuracy()) accuracy else null,
            bearingAccuracyDegrees = if (hasBearingAccuracy()) bearingAccuracyDegrees else null,
            timestampText = updateTime
        )
    }

    private fun GnssCourseDecision.toCourseState(
        settings: GnssCourseFilterSettings
    ): GnssCourseState {
        // hasBearing follows whether a bearing was accepted, not whether a position was received.
        val normalizedBearing = acceptedBearingDegrees?.let(GnssCourseCodec::normalizeBearing)
        // When no bearing was accepted, both codec calls get null and yield code 1 and the north
        // label.
        return GnssCourseState(
            bearingDegrees = normalizedBearing,
            usbCompassCode = GnssCourseCodec.toUsbCompassCode(normalizedBearing),
            directionLabel = GnssCourseCodec.toDirectionLabel(normalizedBearing),
            lastUpdateTime = rawData.timestampText,
            hasBearing = normalizedBearing != null,
            rawData = rawData,
            decisionMode = mode,
            rejectReason = rejectReason,
            filterSettings = settings
        )
    }

    private companion object {
        const val LOCATION_UPDATE_INTERVAL_MS = 1_000L
        /**
         * Zero metres means distance never holds back an update, so only the 1 s interval limits
         * how often fixes arrive.
         */
        const val LOCATION_UPDATE_DISTANCE_M = 0f
        const val LOCATION_RECHECK_PERIOD_MS = 1_000L
    }
}
