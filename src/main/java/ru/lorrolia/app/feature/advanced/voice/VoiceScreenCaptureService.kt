/*
 * Runs a foreground service with a low-importance, ongoing notification, declared as media
 * projection from Android Q, so the app can capture the screen for a voice channel. Callers use
 * start and stop in the companion rather than starting the service directly. On Android O and
 * later, start goes through startForegroundService, so onStartCommand must reach startForeground
 * on every start. The shared foregroundReady flow is set to true once startForeground has run and
 * to false in onDestroy, so other code can observe when the service is in the foreground.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.flow.MutableStateFlow
import ru.lorrolia.app.R

class VoiceScreenCaptureService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        val notification = buildNotification()
        // Screen capture through MediaProjection needs a foreground service of the
        // media-projection type, which can be passed here only from Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
        // Set only after startForeground has returned, so an observer seeing true knows the
        // service is already in the foreground.
        foregroundReady.value = true
        // If the system kills the service, it is not recreated; a new start call is needed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        foregroundReady.value = false
        // Removes the notification together with the foreground state before teardown.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun ensureChannel() {
        // Notification channels exist only from O, so older versions skip straight to building the
        // notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Repeated starts reuse the existing channel instead of creating it again.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Демонстрация экрана",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Голосовой канал — демонстрация экрана"
        }
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Демонстрация экрана")
            .setContentText("Голосовой канал активен")
            .setSmallIcon(R.drawable.ic_stat_lorrolia)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

    companion object {
        const val CHANNEL_ID = "lorrolia_voice_screen_capture"
        const val NOTIFICATION_ID = 91_042

        /** true после [android.app.Service.startForeground]; сбрасывается в onDestroy. */
        val foregroundReady = MutableStateFlow(false)

        fun start(context: Context) {
            val intent = Intent(context, VoiceScreenCaptureService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        // stopService leads to onDestroy, which resets foregroundReady.
        fun stop(context: Context) {
            context.stopService(Intent(context, VoiceScreenCaptureService::class.java))
        }
    }
}
