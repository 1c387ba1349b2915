/*
 * Maps each handled boot-time broadcast to a status and records it in SystemStateRepository, then
 * asks CoreServiceLauncher to start the foreground service. A start that throws replaces that
 * status with ERROR and stores the error text.
 */
package com.bravizo.media.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bravizo.media.model.BootReceiverStatus
import com.bravizo.media.model.SystemStateRepository

/**
 * Starts the core service after a boot, an unlock or an update of the app.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The else branch returns from onReceive, so an unlisted action records no status and
        // starts nothing.
        val status = when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> BootReceiverStatus.BOOT_COMPLETED_RECEIVED
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> BootReceiverStatus.LOCKED_BOOT_COMPLETED_RECEIVED
            Intent.ACTION_MY_PACKAGE_REPLACED -> BootReceiverStatus.PACKAGE_REPLACED_RECEIVED
            Intent.ACTION_USER_UNLOCKED -> BootReceiverStatus.USER_UNLOCKED_RECEIVED
            ACTION_QUICKBOOT_POWERON -> BootReceiverStatus.QUICK_BOOT_RECEIVED
            else -> return
        }
        // Recorded before the start, so the catch below can overwrite it with ERROR if the start
        // throws.
        SystemStateRepository.setBootReceiverStatus(status)
        try {
            CoreServiceLauncher.start(context)
        } catch (error: Exception) {
            SystemStateRepository.setBootReceiverStatus(BootReceiverStatus.ERROR)
            SystemStateRepository.setLastError(error.message ?: error.toString())
        }
    }

    private companion object {
        const val ACTION_QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON"
    }
}
