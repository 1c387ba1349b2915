/*
 * Starts the core service via CoreServiceLauncher in onCreate and finishes immediately, without
 * setting any content view.
 */
package com.bravizo.media.usb

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.bravizo.media.service.CoreServiceLauncher

class UsbAttachProxyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CoreServiceLauncher.start(this)
        finish()
    }
}
