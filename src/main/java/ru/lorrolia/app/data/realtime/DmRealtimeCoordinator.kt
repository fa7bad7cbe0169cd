/*
 * Turns realtime DM messages into dialogs-list patches and, for incoming ones, sends a throttled
 * per-partner delivered-sync signal. Nothing is processed until start launches one collector on
 * the given scope, which passes each message to handleReceive. stop cancels that collector and
 * every pending sync job and clears the throttle timestamps, so a later start begins fresh. The
 * two maps keyed by partner id are shared between handleReceive and the jobs it launches.
 */
package ru.lorrolia.app.data.realtime

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

import ru.lorrolia.app.data.dialogs.DialogsMapper
import ru.lorrolia.app.data.dialogs.DmLastMessageDto
import ru.lorrolia.app.data.dm.DmMessageDto
import ru.lorrolia.app.data.dm.DmMessageMapper
import ru.lorrolia.app.data.e2ee.E2eeRepository

/** Сообщает о доставке с debounce; обновление списка чатов — только патч. */
class DmRealtimeCoordinator(
    private val realtime: LorroliaRealtimeClient,
    private val e2eeRepository: () -> E2eeRepository,
    private val currentUserId: () -> String?,
    private val activePeerId: () -> String?,
    private val isAppForeground: () -> Boolean,
    private val decryptPreview: suspend (DmMessageDto) -> String?,
    private val scope: CoroutineScope,
) {
    /**
     * With no replay, a patch emitted while nobody collects is lost; the extra buffer lets emit
     * return without suspending while up to 128 patches wait for slow collectors.
     */
    private val _dialogsPatches = MutableSharedFlow<DialogsRealtimePatch>(extraBufferCapacity = 128)
    val dialogsPatches: SharedFlow<DialogsRealtimePatch> = _dialogsPatches.asSharedFlow()

    private var collectJob: Job? = null
    private val deliveredJobs = ConcurrentHashMap<String, Job>()
    private val lastDeliveredSyncAt = ConcurrentHashMap<String, Long>()
    private val started = AtomicReference(false)

    fun start() {
        // Later start calls do nothing until stop resets the flag.
        if (!started.compareAndSet(false, true)) return
        collectJob = scope.launch {
            realtime.messages.collect { handleReceive(it.message) }
        }
    }

    fun stop() {
        started.set(false)
        collectJob?.cancel()
        collectJob = null
        deliveredJobs.values.forEach { it.cancel() }
        deliveredJobs.clear()
        lastDeliveredSyncAt.clear()
    }

    private suspend fun handleReceive(dto: DmMessageDto) {
        val me = DmMessageMapper.normalizeId(currentUserId())
        val sender = DmMessageMapper.normalizeId(dto.senderId)
        val receiver = DmMessageMapper.normalizeId(dto.receiverId)
        if (me.isEmpty()) return
        // The partner is the side that is not the current user; if the user is neither sender nor
        // receiver, or the partner id normalizes to empty, the message is dropped.
        val partnerId =
            when (me) {
                sender -> receiver
                receiver -> sender
                else -> return
            }.ifEmpty { return }
        val isOutgoing = sender == me

        val active = DmMessageMapper.normalizeId(activePeerId())
        val foreground = isAppForeground()
        val inActiveThread = active == partnerId && foreground
        if (!isOutgoing) {
            scheduleDeliveredSync(partnerId)
        }

        // The preview comes from decrypted text first, then a fixed placeholder for e2ee messages,
        // then the mapper's formatting of the plain fields.
        val preview =
            decryptPreview(dto)
                ?: if (dto.e2ee == true) {
                    "Зашифрованное сообщение"
                } else {
                    DialogsMapper.formatDmPreview(
                        DmLastMessageDto(
                            id = dto.id,
                            text = dto.text,
                            createdAt = dto.createdAt,
                            e2ee = dto.e2ee,
                            ciphertext = dto.ciphertext,
                            messageType = dto.messageType,
                        ),
                    )
                }
        // Unread grows only for incoming messages that are not in the partner thread open while
        // the app is in the foreground.
        val shouldBumpUnread = !isOutgoing && !inActiveThread
        // If createdAt does not parse, the current time is used for sorting.
        val activityMs = DialogsMapper.parseIsoMillis(dto.createdAt) ?: System.currentTimeMillis()
        _dialogsPatches.emit(
            DialogsRealtimePatch(
                peerId = partnerId,
                previewText = preview,
                timestampIso = dto.createdAt,
                sortAtMillis = activityMs,
                unreadDelta = if (shouldBumpUnread) 1 else 0,
                fromCurrentUser = isOutgoing,
            ),
        )
    }

    private fun scheduleDeliveredSync(partnerId: String) {
        val id = partnerId.trim()
        if (id.isEmpty()) return
        val now = System.currentTimeMillis()
        val lastAt = lastDeliveredSyncAt[id] ?: 0L
        // Example: the last sync was at 1000 and a message arrives at 1300; 300 is less than 750,
        // so the job waits 450 ms and stamps its own fire time. A newer message cancels and
        // replaces that pending job.
        if (now - lastAt < DELIVERED_SYNC_MIN_INTERVAL_MS) {
            deliveredJobs[id]?.cancel()
            deliveredJobs[id] =
                scope.launch {
                    delay(DELIVERED_SYNC_MIN_INTERVAL_MS - (now - lastAt))
                    lastDeliveredSyncAt[id] = System.currentTimeMillis()
                    realtime.emitDeliveredSync(id)
                }
            return
        }
        // The stamp is written before the 250 ms coalescing delay, so messages in that window take
        // the throttled branch above and replace this job.
        lastDeliveredSyncAt[id] = now
        deliveredJobs[id]?.cancel()
        deliveredJobs[id] =
            scope.launch {
                delay(DELIVERED_SYNC_COALESCE_MS)
                realtime.emitDeliveredSync(id)
            }
    }

    companion object {
        const val DELIVERED_SYNC_COALESCE_MS = 250L
        const val DELIVERED_SYNC_MIN_INTERVAL_MS = 750L
    }
}
