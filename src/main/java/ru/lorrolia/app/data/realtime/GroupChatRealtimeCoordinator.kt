package ru.lorrolia.app.data.realtime

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

import ru.lorrolia.app.data.dialogs.DialogsMapper
import ru.lorrolia.app.data.groupchat.GroupChatMapper

/**
 * Turns group chat socket events into chat-list patches, as DmRealtimeCoordinator does for
 * direct messages. Open group screens add their own local patches through emitLocalDialogsPatch.
 */
class GroupChatRealtimeCoordinator(
    private val client: LorroliaRealtimeClient,
    private val selfId: () -> String?,
    private val activeGroupId: () -> String?,
    private val isForeground: () -> Boolean,
    private val appScope: CoroutineScope,
) {
    /**
     * With no subscribers, emitted patches are dropped. Beyond 128 buffered patches, emit suspends
     * the collector and tryEmit drops the patch.
     */
    private val _dialogsPatches =
        MutableSharedFlow<GroupDialogsRealtimePatch>(extraBufferCapacity = 128)
    val dialogsPatches: SharedFlow<GroupDialogsRealtimePatch> = _dialogsPatches.asSharedFlow()

    private val started = AtomicBoolean(false)
    private var collectJobs: List<Job> = emptyList()

    fun start() {
        // Repeated start calls are no-ops until stop resets the flag.
        if (!started.compareAndSet(false, true)) return
        collectJobs = listOf(
            appScope.launch { client.groupMessages.collect { handleMessage(it) } },
            appScope.launch { client.groupRemoved.collect { handleRemoved(it) } },
        )
    }

    fun stop() {
        started.set(false)
        collectJobs.forEach { it.cancel() }
        collectJobs = emptyList()
    }

    /** A patch built by an open group screen (e.g. after its own send or read). */
    fun emitLocalDialogsPatch(patch: GroupDialogsRealtimePatch) {
        _dialogsPatches.tryEmit(patch)
    }

    private suspend fun handleMessage(event: GroupChatReceiveEvent) {
        val groupId = GroupChatMapper.normalizeId(event.chatId)
        if (groupId.isEmpty()) return
        val me = GroupChatMapper.normalizeId(selfId())
        val sender = GroupChatMapper.normalizeId(event.message.senderId)
        val fromMe = me.isNotEmpty() && sender == me
        // Unread grows only for others' messages when that group is not both open and in the
        // foreground.
        val inActiveChat = GroupChatMapper.normalizeId(activeGroupId()) == groupId && isForeground()
        val createdAt = event.message.createdAt
        // An unparsable createdAt falls back to the receive time for list ordering.
        val sortAt = DialogsMapper.parseIsoMillis(createdAt) ?: System.currentTimeMillis()
        _dialogsPatches.emit(
            GroupDialogsRealtimePatch(
                groupId = groupId,
                previewText = GroupChatMapper.previewText(event.message),
                timestampIso = createdAt,
                sortAtMillis = sortAt,
                unreadDelta = if (!fromMe && !inActiveChat) 1 else 0,
                fromCurrentUser = fromMe,
            ),
        )
    }

    private suspend fun handleRemoved(event: GroupChatRemovedEvent) {
        val groupId = GroupChatMapper.normalizeId(event.chatId)
        if (groupId.isEmpty()) return
        _dialogsPatches.emit(
            GroupDialogsRealtimePatch(
                groupId = groupId,
                previewText = "",
                timestampIso = null,
                sortAtMillis = 0L,
                unreadDelta = 0,
                fromCurrentUser = false,
                removed = true,
            ),
        )
    }
}
