package ru.lorrolia.app.core.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.lorrolia.app.MainActivity
import ru.lorrolia.app.R
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.text.MessagePreview

/**
 * FCM push: the device token goes to the backend (`POST me/push-token {token, platform}`), and
 * data messages become system notifications. Without a Firebase configuration (no
 * google-services values, as in tests) FirebaseApp is not initialised and registration is
 * skipped; local notifications from realtime still work.
 */
object LorroliaPush {
    private const val TOKEN_PATH = "me/push-token"
    private const val MESSAGES_CHANNEL = "lorrolia_messages"
    private const val CALLS_CHANNEL = "lorrolia_calls"
    /** Same id as LorroliaNotifier's call notification, so one cancel clears either. */
    private const val CALL_NOTIFICATION_ID = 91050

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        // Returns null (and logs) when the app carries no Firebase options.
        runCatching { FirebaseApp.initializeApp(context.applicationContext) }
    }

    private fun messaging(): FirebaseMessaging? {
        val context = appContext ?: return null
        if (FirebaseApp.getApps(context).isEmpty()) return null
        return runCatching { FirebaseMessaging.getInstance() }.getOrNull()
    }

    /** After sign-in: fetch the current FCM token and send it to the backend. */
    fun registerDevice(rest: LorroliaRest) {
        val messaging = messaging() ?: return
        messaging.token.addOnSuccessListener { token ->
            if (!token.isNullOrBlank()) sendToken(rest, token)
        }
    }

    /** On logout: drop this device's FCM token, so pushes for the old account stop. */
    fun unregisterDevice() {
        val messaging = messaging() ?: return
        runCatching { messaging.deleteToken() }
    }

    fun sendToken(rest: LorroliaRest, token: String) {
        scope.launch {
            rest.post(
                TOKEN_PATH,
                JSONObject().put("token", token).put("platform", "android"),
            )
        }
    }

    fun show(context: Context, content: PushContent) {
        val app = context.applicationContext
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = if (content.isCall) CALLS_CHANNEL else MESSAGES_CHANNEL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    channel,
                    if (content.isCall) "Звонки" else "Сообщения",
                    NotificationManager.IMPORTANCE_HIGH,
                ),
            )
        }
        val id = if (content.isCall) CALL_NOTIFICATION_ID else (content.link ?: content.title).hashCode()
        // The link rides on the intent's data; MainActivity hands it to DeepLinks.
        val intent = Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        content.link?.let { intent.data = Uri.parse(it) }
        val pending = PendingIntent.getActivity(
            app,
            id,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(app, channel)
            .setSmallIcon(R.drawable.ic_stat_lorrolia)
            .setContentTitle(content.title)
            .setContentText(MessagePreview.plain(content.body))
            .setContentIntent(pending)
            .setAutoCancel(!content.isCall)
            .setOngoing(content.isCall)
            .setCategory(if (content.isCall) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE)
            .build()
        runCatching { manager.notify(id, notification) }
    }

    fun cancelCallNotification(context: Context) {
        val manager = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        runCatching { manager.cancel(CALL_NOTIFICATION_ID) }
    }
}
