package com.bravizo.media.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object CoreServiceLauncher {
    /**
     * A start request to a running service reaches only its onStartCommand, so the subsystems,
     * created in onCreate, are never started twice.
     */
    fun start(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, CoreService::class.java))
    }
}
