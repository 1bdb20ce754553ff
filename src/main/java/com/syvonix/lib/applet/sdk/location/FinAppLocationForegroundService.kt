/*
 * A started, never-bound service that makes itself foreground with a low-importance notice on each
 * start; start and stop are its entry points, and stopping it removes the notice.
 */
package com.syvonix.lib.applet.sdk.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.R

/**
 * The foreground service that keeps the applet's process locating while its screen is in the
 * background (startLocationUpdateBackground): it shows the notice that the app uses the location
 * from [start] until [stop].
 */
class FinAppLocationForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = getString(R.string.fin_applet_location_foreground_notice)
        // From Android 8 a notice needs a channel; creating an existing one again does nothing, so
        // every start may call it.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, text, NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText(text)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the location type is passed, which the manifest's declaration of
            // this service must also name.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // If the system kills the process, the service is not recreated; only a new start brings
        // the notice back.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "fin_applet_location"
        private const val NOTIFICATION_ID = 0x10c

        /**
         * On Android 8 and later this is startForegroundService, which needs startForeground soon
         * after; onStartCommand calls it on every start.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, FinAppLocationForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FinAppLocationForegroundService::class.java))
        }
    }
}
