/*
 * Runs as a started, unbound foreground service. onCreate creates the GPS, USB and media
 * subsystems, and so does any later start request that finds ERROR recorded, both through
 * startCore. Progress is reported to SystemStateRepository as STARTING, then RUNNING or ERROR, and
 * STOPPED in onDestroy. startCore goes foreground first and then initializes the subsystems in
 * order. Any exception shuts down the GPS and USB subsystems already held and stores the message,
 * and onDestroy shuts them down the same way.
 */
package com.bravizo.media.service

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.bravizo.media.R
import com.bravizo.media.gps.GpsSubsystem
import com.bravizo.media.media.MediaSubsystem
import com.bravizo.media.model.CoreServiceStatus
import com.bravizo.media.model.SystemStateRepository
import com.bravizo.media.usb.UsbSubsystem

/**
 * The foreground service that owns the GPS, USB and media subsystems for as long as it runs.
 */
class CoreService : Service() {

    /**
     * Both are held only so shutdownSubsystems can stop them. They are null before startCore
     * assigns them and after a shutdown.
     */
    private var gpsSubsystem: GpsSubsystem? = null
    private var usbSubsystem: UsbSubsystem? = null

    override fun onCreate() {
        super.onCreate()
        startCore()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start that failed in onCreate, such as a location foreground start refused before the
        // permission was granted, is tried again by the next start request.
        if (SystemStateRepository.getState().coreServiceStatus == CoreServiceStatus.ERROR) {
            startCore()
        }
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then runs startCore again.
        return START_STICKY
    }

    override fun onDestroy() {
        shutdownSubsystems()
        SystemStateRepository.setCoreServiceStatus(CoreServiceStatus.STOPPED)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startCore() {
        SystemStateRepository.setCoreServiceStatus(CoreServiceStatus.STARTING)
        try {
            // Going foreground comes first: if it throws, no subsystem has been created and the
            // catch only records ERROR.
            startForegroundWithNotification()
            gpsSubsystem = GpsSubsystem(applicationContext).also { it.initialize() }
            usbSubsystem = UsbSubsystem(applicationContext).also { it.initialize() }
            // The media subsystem is not kept in a field, so shutdownSubsystems does not reach it.
            MediaSubsystem().initialize()
            SystemStateRepository.setCoreServiceStatus(CoreServiceStatus.RUNNING)
        } catch (error: Exception) {
            // What did start is shut down, so a start tried again never runs a subsystem twice.
            shutdownSubsystems()
            SystemStateRepository.setCoreServiceStatus(CoreServiceStatus.ERROR)
            SystemStateRepository.setLastError(error.message ?: error.toString())
        }
    }

    private fun shutdownSubsystems() {
        // The ?. calls skip a subsystem that was never created, as after a start that failed
        // partway. Clearing the fields leaves the next startCore to create fresh instances.
        gpsSubsystem?.shutdown()
        usbSubsystem?.shutdown()
        gpsSubsystem = null
        usbSubsystem = null
    }

    private fun startForegroundWithNotification() {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.core_service_notification_channel_name))
                .build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.core_service_notification_title))
            .setContentText(getString(R.string.core_service_notification_text))
            .setOngoing(true)
            .build()
        // Foreground service types exist from Q on, so below Q no type is given and 0 is passed.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
            0
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    private companion object {
        const val CHANNEL_ID = "core_service"
        const val NOTIFICATION_ID = 1
    }
}
