/*
 * Turns realtime events into system notifications while the app is in the background: watch starts
 * one collector per stream (direct messages, group messages, mentions and, optionally, call
 * state), and each collector filters events through the tracker before calling post. All of them
 * share one scope and one NotificationManager. ensureChannels runs first inside watch, and stop
 * cancels every collector at once.
 */
package ru.lorrolia.app.core.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.lorrolia.app.MainActivity
import ru.lorrolia.app.R
import ru.lorrolia.app.core.text.MessagePreview
import ru.lorrolia.app.data.realtime.DmActiveChatTracker
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.feature.calls.DmCallPhase
import ru.lorrolia.app.feature.calls.DmCallUi

/**
 * Posts system notifications for realtime messages, mentions and incoming calls
 * while the app is not in the foreground.
 */
class LorroliaNotifier(
    context: Context,
    private val tracker: DmActiveChatTracker,
    private val meUserId: String,
) {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * SupervisorJob keeps one collector's failure from cancelling the other collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Each call starts a new set of collectors, so calling it twice posts every notification
     * twice.
     */
    fun watch(realtime: LorroliaRealtimeClient, call: StateFlow<DmCallUi>?) {
        // On API 26+ a notification posted to a channel that has not been created is not shown, so
        // the channels are created before any collector starts.
        ensureChannels()

        scope.launch {
            realtime.messages.collect { event ->
                val sender = event.message.senderId?.trim().orEmpty()
                // Events with a blank or missing sender, or sent by the current user, are dropped.
                if (sender.isEmpty() || sender == meUserId) return@collect
                if (tracker.isAppForeground() && tracker.activePeerId() == sender) return@collect
                if (tracker.isAppForeground()) return@collect
                post(
                    id = sender.hashCode(),
                    channel = MESSAGES_CHANNEL,
                    title = "Новое сообщение",
                    text = "Откройте LORROLIA, чтобы прочитать",
                )
            }
        }
        scope.launch {
            realtime.groupMessages.collect { event ->
                if (tracker.isAppForeground()) return@collect
                val sender = event.message.senderId?.trim()
                if (sender == meUserId) return@collect
                post(
                    id = event.chatId.hashCode(),
                    channel = MESSAGES_CHANNEL,
                    title = "Новое сообщение в группе",
                    text = "Откройте LORROLIA, чтобы прочитать",
                )
            }
        }
        scope.launch {
            realtime.mentions.collect { event ->
                if (tracker.isGroupActiveAndForeground(event.chatId)) return@collect
                post(
                    id = "mention:${event.messageId}".hashCode(),
                    channel = MESSAGES_CHANNEL,
                    title = "${event.fromName} упомянул вас в «${event.chatTitle}»",
                    text = event.preview.ifBlank { "Откройте LORROLIA, чтобы прочитать" },
                )
            }
        }
        if (call != null) scope.launch {
            call.collect { ui ->
                if (ui.phase == DmCallPhase.Incoming && !tracker.isAppForeground()) {
                    post(
                        id = CALL_NOTIFICATION_ID,
                        channel = CALLS_CHANNEL,
                        title = "Входящий звонок",
                        text = ui.peerName,
                        ongoing = true,
                    )
                } else {
                    runCatching { manager.cancel(CALL_NOTIFICATION_ID) }
                }
            }
        }
    }

    private fun post(id: Int, channel: String, title: String, text: String, ongoing: Boolean = false) {
        val intent = Intent(appContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code and intent are the same for every notification, so all of them share
        // one PendingIntent that opens MainActivity.
        val pending = PendingIntent.getActivity(
            appContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification: Notification = NotificationCompat.Builder(appContext, channel)
            .setSmallIcon(R.drawable.ic_stat_lorrolia)
            .setContentTitle(title)
            .setContentText(MessagePreview.plain(text))
            .setContentIntent(pending)
            .setAutoCancel(!ongoing)
            .setOngoing(ongoing)
            .setCategory(if (ongoing) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE)
            .build()
        // Failures are swallowed, so a failed post does not end the collector that called it.
        runCatching { manager.notify(id, notification) }
    }

    private fun ensureChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        manager.createNotificationChannel(
            NotificationChannel(MESSAGES_CHANNEL, "Сообщения", NotificationManager.IMPORTANCE_HIGH),
        )
        manager.createNotificationChannel(
            NotificationChannel(CALLS_CHANNEL, "Звонки", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    fun stop() {
        // The cancelled job cannot be reused, so collectors launched by a later watch call never
        // run.
        scope.coroutineContext[Job]?.cancel()
    }

    private companion object {
        const val MESSAGES_CHANNEL = "lorrolia_messages"
        const val CALLS_CHANNEL = "lorrolia_calls"
        const val CALL_NOTIFICATION_ID = 91050
    }
}
