/*
 * Turns one socket transport into a realtime client for direct chats, group chats, channels,
 * direct calls and voice rooms. In `init` it registers every incoming event handler once. Each
 * handler parses the first JSON argument into a typed event and pushes it onto a shared flow for
 * that kind of event, which callers collect. Outgoing actions trim and check their ids, then send
 * either without a reply or with an ack callback whose reply is parsed into a result type. The
 * transport's listener calls drive the connection state, and each successful connect raises a
 * generation counter. Group rooms are tracked by the active chat id plus a per-request epoch, so
 * each join ack is matched to the chat and connection that sent it; a voice-pinned room is
 * rejoined on every connect next to the active chat.
 */
package ru.lorrolia.app.data.realtime

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.json.JSONObject
import ru.lorrolia.app.core.debug.GroupChatDiag
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.dm.DmMessageDto
import ru.lorrolia.app.data.groupchat.GroupChatMessageDto
import ru.lorrolia.app.data.groupchat.GroupChatRealtimePolicy

/**
 * `tokenProvider` is read on each `connectForAccount` call, so a refreshed token is used on the
 * next connect. `scope` runs every flow emission started from transport callbacks. The default
 * scope uses a supervisor job on `Dispatchers.Default`, so a failing emission coroutine does not
 * cancel the others.
 */
class LorroliaRealtimeClient(
    private val transport: RealtimeTransport,
    private val json: Json,
    private val tokenProvider: () -> String?,
    private val baseUrl: String,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * Starts as Disconnected. The transport listener in `init` writes it, and so do
     * `connectForAccount` and `disconnect`. Only `disconnect` and an account switch set
     * Disconnected again after start.
     */
    private val _connectionState = MutableStateFlow(RealtimeConnectionState.Disconnected)
    val connectionState: StateFlow<RealtimeConnectionState> = _connectionState.asStateFlow()

    /**
     * None of these flows replays, so a subscriber sees only events emitted after it starts
     * collecting. The 128-slot flows use the default overflow policy, so when collectors lag and
     * the buffer is full, the launched emitting coroutine suspends instead of dropping the event.
     */
    internal val _messages =
        MutableSharedFlow<ChatReceiveEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    internal val _receipts =
        MutableSharedFlow<ChatReceiptEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    internal val _typing =
        MutableSharedFlow<ChatTypingEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    internal val _updated =
        MutableSharedFlow<ChatUpdatedEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    internal val _deleted =
        MutableSharedFlow<ChatDeletedEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    /**
     * Fed through `tryEmit` from several handlers (direct chat deletes, group chat deletes,
     * channel post deletes, `rail:activity`). `tryEmit` never suspends: when collectors lag and
     * all 8 slots are full, that tick is lost.
     */
    private val _railActivity =
        MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    /**
     * Gets one Unit per qualifying `onConnected` (see the condition there), so collectors can
     * refetch state that may have been missed while offline.
     */
    internal val _reconnectTicks =
        MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    internal val _groupMessages =
        MutableSharedFlow<GroupChatReceiveEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    internal val _groupDeleted =
        MutableSharedFlow<GroupChatDeletedEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    internal val _mentions =
        MutableSharedFlow<MentionEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    internal val _groupUpdated =
        MutableSharedFlow<GroupChatReceiveEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    internal val _groupReadReceipts =
        MutableSharedFlow<GroupChatReadReceiptEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    internal val _groupRemoved =
        MutableSharedFlow<GroupChatRemovedEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    internal val _groupMetaTicks =
        MutableSharedFlow<GroupChatMetaTickEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    /**
     * Private because only the join logic in this class produces results. Each result carries
     * chatId, generation and epoch, so a collector can compare it with `activeGroupChatId()` and
     * `connectionGeneration()`.
     */
    private val _groupJoinAcks =
        MutableSharedFlow<GroupChatJoinAckResult>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    internal val _voiceUpdated =
        MutableSharedFlow<VoiceChannelUpdatedEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    internal val _voiceSignals =
        MutableSharedFlow<VoiceSignalEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    internal val _voiceKicked =
        MutableSharedFlow<VoiceKickedEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    internal val _voiceForced =
        MutableSharedFlow<VoiceForcedEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    internal val _voiceSessionReplaced =
        MutableSharedFlow<VoiceSessionReplacedEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)
    /**
     * Pairs the socket event name with its raw payload, so one flow carries all call events.
     * Overflow suspends, so call events are held back instead of dropped when collectors lag.
     */
    internal val _dmCallEvents =
        MutableSharedFlow<Pair<String, JSONObject>>(
            extraBufferCapacity = SHARED_FLOW_BUFFER,
            onBufferOverflow = BufferOverflow.SUSPEND,
        )
    /**
     * Channel, reaction, pinned, permission and room-event flows drop their oldest buffered item
     * under a burst instead of suspending. The newest state therefore wins, and intermediate
     * updates may be skipped.
     */
    internal val _channelEvents =
        MutableSharedFlow<ChannelSocketEvent>(
            extraBufferCapacity = 64,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    internal val _reactions =
        MutableSharedFlow<MessageReactionEvent>(
            extraBufferCapacity = 64,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    internal val _pinnedUpdates =
        MutableSharedFlow<Unit>(
            extraBufferCapacity = 8,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    internal val _voicePermissions =
        MutableSharedFlow<VoicePermissionsEvent>(
            extraBufferCapacity = 16,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    internal val _voiceRoomEvents =
        MutableSharedFlow<VoiceRoomEventMessage>(
            extraBufferCapacity = 32,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    internal val _voiceMediaState =
        MutableSharedFlow<VoiceMediaStateEvent>(extraBufferCapacity = SHARED_FLOW_BUFFER)

    /**
     * Read-only views of the private flows above; each collector of a view sees the same emissions
     * as the underlying flow.
     */
    val messages = _messages.asSharedFlow()

    val receipts = _receipts.asSharedFlow()

    val typing = _typing.asSharedFlow()

    val updated = _updated.asSharedFlow()

    val deleted = _deleted.asSharedFlow()

    val railActivity = _railActivity.asSharedFlow()

    val reconnectTicks = _reconnectTicks.asSharedFlow()

    val groupMessages = _groupMessages.asSharedFlow()

    val groupDeleted = _groupDeleted.asSharedFlow()

    val mentions = _mentions.asSharedFlow()

    val groupUpdated = _groupUpdated.asSharedFlow()

    val groupReadReceipts = _groupReadReceipts.asSharedFlow()

    val groupRemoved = _groupRemoved.asSharedFlow()

    val groupMetaTicks = _groupMetaTicks.asSharedFlow()

    /**
     * Results of acked group joins: Ok, Fail, Timeout, Stale, or Disconnected when no join could
     * be sent.
     */
    val groupJoinAcks = _groupJoinAcks.asSharedFlow()

    val voiceUpdated = _voiceUpdated.asSharedFlow()

    val voiceSignals = _voiceSignals.asSharedFlow()

    val voiceKicked = _voiceKicked.asSharedFlow()

    val voiceForced = _voiceForced.asSharedFlow()

    val voiceSessionReplaced = _voiceSessionReplaced.asSharedFlow()

    /**
     * Each item is (event name, payload object) for one of the `dm-call:*` events registered in
     * `bindVoiceListeners`.
     */
    val dmCallEvents = _dmCallEvents.asSharedFlow()

    val channelEvents = _channelEvents.asSharedFlow()

    val reactions = _reactions.asSharedFlow()

    val pinnedUpdates = _pinnedUpdates.asSharedFlow()

    val voicePermissions = _voicePermissions.asSharedFlow()

    val voiceRoomEvents = _voiceRoomEvents.asSharedFlow()

    val voiceMediaState = _voiceMediaState.asSharedFlow()

    /**
     * Set once by `bindListenersOnce`; guards against registering every handler twice on the same
     * transport.
     */
    private val listenersBound = AtomicBoolean(false)
    /**
     * Account the socket was opened for. `connectForAccount` compares against it to detect an
     * account switch, and `disconnect` clears it.
     */
    private val activeAccountId = AtomicReference<String?>(null)
    /**
     * Group chat the client wants to be joined to. It is set even while offline so that
     * `onConnected` can join it later.
     */
    private val activeGroupChatId = AtomicReference<String?>(null)
    /**
     * Raised by one on every `onConnected`. Join requests record the value current at send time,
     * so an ack from an earlier connection can be told apart. Example: an ack sent under
     * generation 3 that arrives after a reconnect to 4 is Stale.
     */
    private val connectionGeneration = AtomicInteger(0)
    /**
     * Counter for join requests. `setActiveGroupChat` takes the next value, and
     * `clearActiveGroupChat` and `disconnect` advance it, so every later request gets a number no
     * earlier one had.
     */
    private val joinRequestEpoch = AtomicLong(0)
    /**
     * Epoch of the `setActiveGroupChat` call that made the current active chat. An ack is accepted
     * only when its request epoch still equals this value.
     */
    private val activeJoinEpoch = AtomicLong(0)
    /**
     * Together with `lastJoinChatId`, this is only read by `diagnosticSnapshot`; it records the
     * last join sent through the ack path.
     */
    private val lastJoinEmitGeneration = AtomicInteger(-1)
    private val lastJoinChatId = AtomicReference<String?>(null)
    /**
     * Chat and generation of the last successful join ack. Both must match the current active
     * request for `isGroupJoinedConfirmed` to return true; -1 means no confirmed join.
     */
    private val joinedAckChatId = AtomicReference<String?>(null)
    private val joinedAckGeneration = AtomicInteger(-1)
    /**
     * Counts every group join sent, through both the ack path and `emitGroupChatJoin`. It is only
     * read by `diagnosticSnapshot`.
     */
    private val joinEmitCount = AtomicInteger(0)
    /**
     * These four references exist only for `diagnosticSnapshot`. The last-raw pair is written when
     * a group message is parsed; accepted and ignored are written by callers through
     * `noteMessageAccepted` and `noteMessageIgnored`, and by the group message handler on a parse
     * failure.
     */
    private val lastRawEventChatId = AtomicReference<String?>(null)
    private val lastRawMessageId = AtomicReference<String?>(null)
    private val lastAcceptedMessageId = AtomicReference<String?>(null)
    private val lastIgnoredReason = AtomicReference<String?>(null)
    /**
     * True after the first `onConnected` since start, since the last account switch, or since
     * `disconnect`. It picks between the "first_connect" and "reconnect" reasons. It is a plain
     * var read and written from listener callbacks and from public methods.
     */
    private var wasConnectedOnce = false
    /** Voice-only group room that stays joined besides the active chat. */
    private val voicePinnedChatId = AtomicReference<String?>(null)

    /**
     * The connection listener is installed before the event handlers are bound. Both steps run in
     * the constructor, so the transport is fully wired before any caller can reach
     * `connectForAccount`.
     */
    init {
        transport.setConnectionListener(
            object : RealtimeTransport.ConnectionListener {
                override fun onConnecting() {
                    _connectionState.value = RealtimeConnectionState.Connecting
                }

                // Runs on every successful (re)connect. It resets the join confirmation, rejoins
                // the active chat with an ack, rejoins a pinned voice room without one, and may
                // emit a reconnect tick.
                override fun onConnected() {
                    // Read before the state is overwritten on the next line. A repeated
                    // `onConnected` while already Connected can then be told apart from a real
                    // transition.
                    val wasConnected = _connectionState.value == RealtimeConnectionState.Connected
                    _connectionState.value = RealtimeConnectionState.Connected
                    // The generation is raised and the ack fields cleared before the join below.
                    // The new join request therefore carries the new generation, and
                    // `isGroupJoinedConfirmed` stays false until that join is acked.
                    val gen = connectionGeneration.incrementAndGet()
                    joinedAckChatId.set(null)
                    joinedAckGeneration.set(-1)
                    val chatId = activeGroupChatId.get()
                    if (!chatId.isNullOrBlank()) {
                        GroupChatDiag.log(
                            "GC_SOCKET_CONNECTED",
                            "activeChatId=$chatId gen=$gen firstConnect=${!wasConnectedOnce}",
                        )
                        // `ensureActiveGroupJoined` reads the active chat and epoch again itself;
                        // the reason string only reaches the diagnostic logs.
                        ensureActiveGroupJoined(if (wasConnectedOnce) "reconnect" else "first_connect")
                    }
                    val pinned = voicePinnedChatId.get()
                    // When the pinned room is also the active chat, the acked join above already
                    // covers it, so the second join is skipped.
                    if (pinned != null && pinned != chatId) {
                        emitGroupChatJoin(pinned)
                    }
                    // Example: the first connect with active chat "A" emits a tick with reason
                    // first_connect_active_group. A first connect with no active chat emits none.
                    // After a drop the state is Reconnecting, so `wasConnected` is false and
                    // `wasConnectedOnce` is true, and a "reconnect" tick is emitted. A repeated
                    // `onConnected` while already Connected emits nothing.
                    if ((wasConnectedOnce && !wasConnected) ||
                        (!wasConnectedOnce && !chatId.isNullOrBlank())
                    ) {
                        val reason = if (wasConnectedOnce) "reconnect" else "first_connect_active_group"
                        GroupChatDiag.log("GC_RECONNECT", "account=${activeAccountId.get()} reason=$reason gen=$gen")
                        scope.launch {
                            _reconnectTicks.emit(Unit)
                        }
                    }
                    // Set only after the checks above, so those checks see the value as it was
                    // before this connect.
                    wasConnectedOnce = true
                }

                // If the client itself set Disconnected (through `disconnect` or an account
                // switch), it stays Disconnected. Any other drop becomes Reconnecting.
                override fun onDisconnected() {
                    if (_connectionState.value != RealtimeConnectionState.Disconnected) {
                        _connectionState.value = RealtimeConnectionState.Reconnecting
                    }
                }

                override fun onReconnecting() {
                    _connectionState.value = RealtimeConnectionState.Reconnecting
                }

                // A connect error while Connected leaves the state alone. Before a connection
                // exists, it reports Reconnecting.
                override fun onConnectError() {
                    if (_connectionState.value != RealtimeConnectionState.Connected) {
                        _connectionState.value = RealtimeConnectionState.Reconnecting
                    }
                }
            },
        )
        // Handlers are registered now, not at connect time, so events are captured from the first
        // connection onward.
        bindListenersOnce()
    }

    /**
     * Opens the socket for an account. It does nothing for a blank account id or a missing or
     * blank token. Switching to a different account tears down the old connection and the group
     * room state before connecting again.
     */
    fun connectForAccount(accountId: String) {
        val cleanId = accountId.trim()
        if (cleanId.isEmpty()) return
        // The token is checked before `activeAccountId` changes, so a call without a token leaves
        // the previous account recorded as active.
        val token = tokenProvider()?.trim().orEmpty()
        if (token.isEmpty()) return

        // Records the new account atomically and returns the old one. On the very first call
        // `previous` is null, so no teardown happens.
        val previous = activeAccountId.getAndSet(cleanId)
        // On a switch, the active and pinned rooms are dropped so the new account does not rejoin
        // the old account's rooms on connect. `wasConnectedOnce` is reset so the next connect
        // counts as a first connect.
        if (previous != null && previous != cleanId) {
            transport.disconnect()
            _connectionState.value = RealtimeConnectionState.Disconnected
            wasConnectedOnce = false
            activeGroupChatId.set(null)
            voicePinnedChatId.set(null)
        }
        // Skips only when the same account is already connected. If `previous` is null (first
        // call), connect runs even if the transport reports connected.
        if (transport.isConnected && previous == cleanId) return

        // Set before `transport.connect`, so observers see Connecting even if the transport fires
        // no `onConnecting`.
        _connectionState.value = RealtimeConnectionState.Connecting
        transport.connect(url = baseUrl, authToken = token, path = SOCKET_PATH)
    }

    /**
     * Forgets the account and the active group chat, clears the join bookkeeping and closes the
     * socket. A join ack still pending after this call is reported as Stale, because the active
     * chat no longer matches it.
     */
    fun disconnect() {
        activeAccountId.set(null)
        activeGroupChatId.set(null)
        lastJoinChatId.set(null)
        lastJoinEmitGeneration.set(-1)
        joinedAckChatId.set(null)
        joinedAckGeneration.set(-1)
        // Advances the request counter, so the next `setActiveGroupChat` gets an epoch that no
        // request sent before this call used.
        joinRequestEpoch.incrementAndGet()
        wasConnectedOnce = false
        transport.disconnect()
        // Written after `transport.disconnect()`, so the final state is Disconnected even if the
        // transport's listener ran during that call and set Reconnecting.
        _connectionState.value = RealtimeConnectionState.Disconnected
    }

    /**
     * Taken live from the transport rather than from `connectionState`, so it can briefly differ
     * from the flow value.
     */
    val isConnected: Boolean
        get() = transport.isConnected

    /**
     * The direct chat emitters here (delivered sync, read, typing start and stop) trim their ids,
     * send nothing when a required id is blank, and emit without an ack.
     */
    fun emitDeliveredSync(partnerId: String) {
        val pid = partnerId.trim()
        if (pid.isEmpty()) return
        transport.emit(EVENT_DELIVERED_SYNC, JSONObject().put("partnerId", pid))
    }

    fun emitRead(partnerId: String, throughMessageId: String) {
        val pid = partnerId.trim()
        val through = throughMessageId.trim()
        if (pid.isEmpty() || through.isEmpty()) return
        transport.emit(EVENT_READ, JSONObject().put("partnerId", pid).put("throughMessageId", through))
    }

    fun emitTypingStart(partnerId: String) {
        val pid = partnerId.trim()
        if (pid.isEmpty()) return
        transport.emit(EVENT_TYPING_START, JSONObject().put("partnerId", pid))
    }

    fun emitTypingStop(partnerId: String) {
        val pid = partnerId.trim()
        if (pid.isEmpty()) return
        transport.emit(EVENT_TYPING_STOP, JSONObject().put("partnerId", pid))
    }

    /**
     * Makes `chatId` the active group room and joins it with an ack if connected. If offline,
     * `onConnected` performs the join later. Each call gets a new epoch, even for the chat that is
     * already active.
     */
    fun setActiveGroupChat(chatId: String) {
        val cleanId = chatId.trim()
        if (cleanId.isEmpty()) return
        // Example: opening "A" gets epoch 5, then opening "B" gets epoch 6. An ack for A's request
        // (epoch 5) then fails the epoch and chat checks in `handleJoinAck` and is Stale.
        val epoch = joinRequestEpoch.incrementAndGet()
        activeGroupChatId.set(cleanId)
        activeJoinEpoch.set(epoch)
        // A confirmation for the same chat is kept while it is joined again, so
        // `isGroupJoinedConfirmed` stays true during the new request. A confirmation for another
        // chat is cleared at once.
        if (joinedAckChatId.get() != cleanId) {
            joinedAckChatId.set(null)
            joinedAckGeneration.set(-1)
        }
        GroupChatDiag.log(
            "GC_JOIN_REQUEST",
            "chatId=$cleanId connected=$isConnected gen=${connectionGeneration.get()} epoch=$epoch",
        )
        // `isConnected` comes from the transport. If it reports offline here, only the stored chat
        // id and epoch remain until `onConnected`.
        if (isConnected) {
            ensureActiveGroupJoined("already_connected_open")
        }
    }

    /**
     * Only the chat that is currently active is cleared. A call for any other id changes nothing
     * and sends no leave.
     */
    fun clearActiveGroupChat(chatId: String) {
        val cleanId = chatId.trim()
        if (cleanId.isEmpty()) return
        if (activeGroupChatId.get() == cleanId) {
            // After this, `activeGroupChatId` is null, so an ack still in flight for this chat
            // fails the chat check in `handleJoinAck`.
            joinRequestEpoch.incrementAndGet()
            activeGroupChatId.set(null)
            lastJoinChatId.set(null)
            lastJoinEmitGeneration.set(-1)
            joinedAckChatId.set(null)
            joinedAckGeneration.set(-1)
            // A room that is also pinned for voice must stay joined, so the leave is skipped for
            // it.
            if (voicePinnedChatId.get() != cleanId) {
                emitGroupChatLeave(cleanId)
            }
        }
    }

    /**
     * Keeps a voice room joined besides the active chat. When offline it only records the id, and
     * `onConnected` joins it later. Calling again with another id replaces the pin.
     */
    fun pinVoiceChat(chatId: String) {
        val cleanId = chatId.trim()
        if (cleanId.isEmpty()) return
        voicePinnedChatId.set(cleanId)
        // When the room is already the active chat, the acked join has already covered it.
        if (isConnected && activeGroupChatId.get() != cleanId) {
            emitGroupChatJoin(cleanId)
        }
    }

    /**
     * Removes the pin only if it still names `chatId`. A call with any other id does nothing.
     */
    fun unpinVoiceChat(chatId: String) {
        val cleanId = chatId.trim()
        val pinned = voicePinnedChatId.get()
        // `compareAndSet` makes sure that when two unpins race, only one of them goes on to send
        // the leave.
        if (pinned != cleanId || !voicePinnedChatId.compareAndSet(pinned, null)) return
        // The room stays joined when it is still the active chat, because the active-chat logic
        // owns it then.
        if (activeGroupChatId.get() != cleanId) {
            emitGroupChatLeave(cleanId)
        }
    }

    fun activeGroupChatId(): String? = activeGroupChatId.get()

    /**
     * Callers can compare this with the generation carried by join ack results to ignore results
     * from an earlier connection.
     */
    fun connectionGeneration(): Int = connectionGeneration.get()

    /**
     * True only when the last successful ack was for this chat under the current generation and
     * the transport is still connected. Example: an ack stored for generation 2 becomes false
     * after a reconnect raises the generation to 3, and stays false until a new ack records 3.
     */
    fun isGroupJoinedConfirmed(chatId: String): Boolean {
        val cleanId = chatId.trim()
        return joinedAckChatId.get() == cleanId &&
            joinedAckGeneration.get() == connectionGeneration.get() &&
            isConnected
    }

    /**
     * Builds one line of space-separated key=value pairs from the join, ack and message
     * bookkeeping, with the caller's recent timeline ids appended comma-joined.
     */
    fun diagnosticSnapshot(timelineLastIds: List<String> = emptyList()): String =
        "socketConnected=$isConnected " +
            "gen=${connectionGeneration.get()} " +
            "activeGroupChatId=${activeGroupChatId.get()} " +
            "lastJoinChatId=${lastJoinChatId.get()} " +
            "lastJoinGen=${lastJoinEmitGeneration.get()} " +
            "joinedAckChatId=${joinedAckChatId.get()} " +
            "joinedAckGen=${joinedAckGeneration.get()} " +
            "joinEmitCount=${joinEmitCount.get()} " +
            "listenersBound=${listenersBound.get()} " +
            "lastRawEventChatId=${lastRawEventChatId.get()} " +
            "lastRawMessageId=${lastRawMessageId.get()} " +
            "lastAcceptedMessageId=${lastAcceptedMessageId.get()} " +
            "lastIgnoredReason=${lastIgnoredReason.get()} " +
            "timelineLastIds=${timelineLastIds.joinToString(",")}"

    /**
     * A blank or null id is stored as null. Accepting a message also clears the last ignored
     * reason, so the snapshot shows the newest outcome.
     */
    fun noteMessageAccepted(messageId: String?) {
        lastAcceptedMessageId.set(messageId?.trim()?.takeIf { it.isNotEmpty() })
        lastIgnoredReason.set(null)
    }

    fun noteMessageIgnored(reason: String) {
        lastIgnoredReason.set(reason)
    }

    /**
     * Joins whatever chat is active at call time, using the stored epoch and the current
     * generation. When offline it publishes a Disconnected result instead of sending.
     */
    private fun ensureActiveGroupJoined(reason: String) {
        val chatId = activeGroupChatId.get()?.trim().orEmpty()
        if (chatId.isEmpty()) return
        val epoch = activeJoinEpoch.get()
        val generation = connectionGeneration.get()
        // The Disconnected result carries the same generation and epoch as a real request would,
        // so collectors can match it to the current state.
        if (!isConnected) {
            GroupChatDiag.log("GC_JOIN_SKIP", "reason=not_connected trigger=$reason chatId=$chatId")
            scope.launch {
                _groupJoinAcks.emit(GroupChatJoinAckResult.Disconnected(chatId, generation, epoch))
            }
            return
        }
        requestJoinWithAck(chatId, generation, epoch, reason)
    }

    /**
     * Records the diagnostic fields, then sends the join with a 5 s ack timeout. The chat,
     * generation and epoch are captured here and handed to the callback, so the reply is judged
     * against the request as it was sent, not against later state.
     */
    private fun requestJoinWithAck(
        chatId: String,
        generation: Int,
        requestEpoch: Long,
        reason: String,
    ) {
        joinEmitCount.incrementAndGet()
        lastJoinChatId.set(chatId)
        lastJoinEmitGeneration.set(generation)
        GroupChatDiag.log(
            "GC_JOIN_EMIT",
            "chatId=$chatId connected=$isConnected gen=$generation epoch=$requestEpoch reason=$reason",
        )
        val payload = JSONObject().put("chatId", chatId)
        transport.emitWithAck(
            event = EVENT_GC_JOIN,
            payload = payload,
            timeoutMs = JOIN_ACK_TIMEOUT_MS,
        ) { args ->
            handleJoinAck(chatId, generation, requestEpoch, args)
        }
    }

    /**
     * Checks are done in this order: stale first, then timeout (`args` null), then the reply
     * payload. A timeout for a request that is already out of date is therefore reported as Stale,
     * not as Timeout.
     */
    private fun handleJoinAck(
        chatId: String,
        generation: Int,
        requestEpoch: Long,
        args: Array<Any?>?,
    ) {
        // Any change of active chat, epoch or connection since the request was sent makes the ack
        // stale. Confirmation state is then left as it is.
        if (activeGroupChatId.get() != chatId ||
            activeJoinEpoch.get() != requestEpoch ||
            connectionGeneration.get() != generation
        ) {
            GroupChatDiag.log(
                "GC_JOIN_ACK_STALE",
                "chatId=$chatId gen=$generation epoch=$requestEpoch active=${activeGroupChatId.get()}",
            )
            // If the server accepted a join that is now stale, a leave is sent for that chatId so
            // the socket does not stay in a room the client no longer treats as active. A chat that
            // is still the active one, a stale timeout or a rejected join sends nothing.
            if (args != null && parseJoinAckOk(args) && activeGroupChatId.get() != chatId) {
                emitGroupChatLeave(chatId)
            }
            scope.launch {
                _groupJoinAcks.emit(GroupChatJoinAckResult.Stale(chatId, generation, requestEpoch))
            }
            return
        }
        // A null `args` is how this callback sees a missing reply; the result carries no code.
        if (args == null) {
            GroupChatDiag.log("GC_JOIN_ACK_TIMEOUT", "chatId=$chatId gen=$generation")
            scope.launch {
                _groupJoinAcks.emit(GroupChatJoinAckResult.Timeout(chatId, generation, requestEpoch))
            }
            return
        }
        // The ack fields are written before the Ok result is emitted, so a collector that reacts
        // to Ok and calls `isGroupJoinedConfirmed` already gets true.
        val ack = parseJoinAckPayload(args)
        if (ack.ok) {
            joinedAckChatId.set(chatId)
            joinedAckGeneration.set(generation)
            GroupChatDiag.log(
                "GC_JOIN_ACK_OK",
                "chatId=$chatId gen=$generation epoch=$requestEpoch",
            )
            scope.launch {
                _groupJoinAcks.emit(GroupChatJoinAckResult.Ok(chatId, generation, requestEpoch))
            }
        } else {
            GroupChatDiag.log(
                "GC_JOIN_ACK_FAIL",
                "chatId=$chatId code=${ack.code} error=${ack.error}",
            )
            scope.launch {
                _groupJoinAcks.emit(
                    GroupChatJoinAckResult.Fail(chatId, ack.code, ack.error, generation, requestEpoch),
                )
            }
        }
    }

    /**
     * Used only by the stale branch, which needs just the ok flag, not code and error.
     */
    private fun parseJoinAckOk(args: Array<Any?>): Boolean {
        return parseJoinAckPayload(args).ok
    }

    /**
     * Parsed form of a join ack. `code` and `error` are null when missing or blank.
     */
    private data class ParsedJoinAck(
        val ok: Boolean,
        val code: String?,
        val error: String?,
    )

    /**
     * Accepts a JSONObject, a Map or a JSON string as the first ack argument. A missing argument
     * or any other shape gives ok=false with code MALFORMED.
     */
    private fun parseJoinAckPayload(args: Array<Any?>): ParsedJoinAck {
        val raw = args.firstOrNull() ?: return ParsedJoinAck(false, "MALFORMED", null)
        val obj = when (raw) {
            is JSONObject -> raw
            is Map<*, *> -> JSONObject(raw)
            is String -> runCatching { JSONObject(raw) }.getOrNull()
            else -> null
        } ?: return ParsedJoinAck(false, "MALFORMED", null)
        /**
         * `ok` must be a true boolean or it counts as failure. Example: {"ok":false,"code":"
         * FORBIDDEN "} gives ok=false, code "FORBIDDEN", error null.
         */
        return ParsedJoinAck(
            ok = obj.optBoolean("ok", false),
            code = obj.optString("code").trim().ifEmpty { null },
            error = obj.optString("error").trim().ifEmpty { null },
        )
    }

    /** Fire-and-forget join without an ack. */
    fun emitGroupChatJoin(chatId: String) {
        // Unlike the acked path, this does not touch `lastJoinChatId`, the epoch or the ack
        // fields. A room joined only this way never becomes confirmed in `isGroupJoinedConfirmed`.
        val cleanId = chatId.trim()
        if (cleanId.isEmpty()) return
        joinEmitCount.incrementAndGet()
        GroupChatDiag.log(
            "GC_JOIN_EMIT",
            "chatId=$cleanId connected=$isConnected gen=${connectionGeneration.get()} mode=no_ack",
        )
        transport.emit(EVENT_GC_JOIN, JSONObject().put("chatId", cleanId))
    }

    /**
     * Sent without an ack and without checking the connection; what happens offline depends on the
     * transport.
     */
    fun emitGroupChatLeave(chatId: String) {
        val cleanId = chatId.trim()
        if (cleanId.isEmpty()) return
        GroupChatDiag.log("GC_LEAVE", "chatId=$cleanId connected=$isConnected")
        transport.emit(EVENT_GC_LEAVE, JSONObject().put("chatId", cleanId))
    }

    /**
     * Marks a group chat read up to a message, optionally inside a topic. Nothing is sent when the
     * chat or message id is blank.
     */
    fun emitGroupChatRead(
        chatId: String,
        throughMessageId: String,
        topicId: String? = null,
    ) {
        val cleanId = chatId.trim()
        val through = throughMessageId.trim()
        if (cleanId.isEmpty() || through.isEmpty()) return
        // The text "null" in any case is treated as no topic. Example: " NULL " becomes null, and
        // the payload then has no topicId key at all.
        val topic = topicId?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
        GroupChatDiag.log(
            "GC_READ_SEND",
            "chatId=$cleanId throughMessageId=$through topicId=${topic ?: "<null>"}",
        )
        val payload = JSONObject()
            .put("chatId", cleanId)
            .put("throughMessageId", through)
        if (topic != null) {
            payload.put("topicId", topic)
            GroupChatDiag.log("ADV_TOPIC_READ_SEND", "chatId=$cleanId topicId=$topic throughMessageId=$through")
        }
        transport.emit(EVENT_GC_READ, payload)
    }

    /**
     * Fire-and-forget form. The overload below with a callback sends the same event through the
     * ack path.
     */
    fun emitGroupChatDelete(messageId: String) {
        val cleanId = messageId.trim()
        if (cleanId.isEmpty()) return
        transport.emit(EVENT_GC_DELETE, JSONObject().put("messageId", cleanId))
    }

    /**
     * Joins a voice topic and always reports through `onResult`: Rejected for blank ids,
     * Disconnected when offline, or the parsed ack, which becomes Timeout when no reply arrives
     * within `timeoutMs`.
     */
    fun emitVoiceJoin(
        chatId: String,
        topicId: String,
        replaceExisting: Boolean = false,
        timeoutMs: Long = ACK_TIMEOUT_MS,
        onResult: (VoiceJoinAckResult) -> Unit,
    ) {
        val cid = chatId.trim()
        val tid = topicId.trim()
        if (cid.isEmpty() || tid.isEmpty()) {
            onResult(VoiceJoinAckResult.Rejected("chatId и topicId обязательны", null))
            return
        }
        // Checked after the id check, so blank ids give Rejected even when offline.
        if (!transport.isConnected) {
            onResult(VoiceJoinAckResult.Disconnected)
            return
        }
        VoiceTopicDiag.log(
            "ADV_VOICE_JOIN_START",
            "chatId=$cid topicId=$tid replaceExisting=$replaceExisting",
        )
        val payload = JSONObject()
            .put("chatId", cid)
            .put("topicId", tid)
            .put("replaceExisting", replaceExisting)
        // The callback may run on whatever thread the transport delivers acks on; this method does
        // not switch threads.
        transport.emitWithAck(
            event = EVENT_VOICE_JOIN,
            payload = payload,
            timeoutMs = timeoutMs,
        ) { args ->
            onResult(parseVoiceJoinAck(args))
        }
    }

    /**
     * Leaves a voice topic. `onResult` is optional; without it the outcome is not reported, but
     * the ack is still requested when connected.
     */
    fun emitVoiceLeave(
        chatId: String,
        topicId: String,
        onResult: ((VoiceSimpleAckResult) -> Unit)? = null,
    ) {
        val cid = chatId.trim()
        val tid = topicId.trim()
        if (cid.isEmpty() || tid.isEmpty()) {
            onResult?.invoke(VoiceSimpleAckResult.Rejected("missing ids"))
            return
        }
        // Logged before the connection check, so the log shows leave attempts that were never sent
        // because the socket was offline.
        VoiceTopicDiag.log("ADV_VOICE_LEAVE", "chatId=$cid topicId=$tid reason=client")
        if (!transport.isConnected) {
            onResult?.invoke(VoiceSimpleAckResult.Disconnected)
            return
        }
        transport.emitWithAck(
            event = EVENT_VOICE_LEAVE,
            payload = JSONObject().put("chatId", cid).put("topicId", tid),
            timeoutMs = ACK_TIMEOUT_MS,
        ) { args ->
            onResult?.invoke(parseVoiceSimpleAck(args))
        }
    }

    /**
     * With blank ids this returns without calling `onResult`, unlike `emitVoiceLeave`.
     */
    fun emitVoiceMute(
        chatId: String,
        topicId: String,
        muted: Boolean,
        onResult: ((VoiceSimpleAckResult) -> Unit)? = null,
    ) {
        val cid = chatId.trim()
        val tid = topicId.trim()
        if (cid.isEmpty() || tid.isEmpty()) return
        VoiceTopicDiag.log("ADV_VOICE_MUTE", "chatId=$cid topicId=$tid muted=$muted")
        // Both the muted flag and its inverse are sent. Example: muted=true gives
        // "muted":true,"micOn":false.
        val payload = JSONObject()
            .put("chatId", cid)
            .put("topicId", tid)
            .put("muted", muted)
            .put("micOn", !muted)
        emitVoiceWithAck(EVENT_VOICE_MUTE, payload, onResult)
    }

    /**
     * Sends any direct call event name with a caller-built payload. `onResult` gets the reply
     * object, or null when offline, on timeout, or when the reply is not a JSON object.
     */
    fun emitDmCall(
        event: String,
        payload: JSONObject,
        onResult: ((JSONObject?) -> Unit)?,
    ) {
        if (!transport.isConnected) {
            onResult?.invoke(null)
            return
        }
        transport.emitWithAck(
            event = event,
            payload = payload,
            timeoutMs = ACK_TIMEOUT_MS,
        ) { args ->
            onResult?.invoke(asJsonObject(args?.firstOrNull()))
        }
    }

    /**
     * The trimmed channel id is sent as is, with no blank check and no ack.
     */
    fun emitChannelJoin(channelId: String) {
        transport.emit("channel:join", JSONObject().put("channelId", channelId.trim()))
    }

    fun emitChannelLeave(channelId: String) {
        transport.emit("channel:leave", JSONObject().put("channelId", channelId.trim()))
    }

    /**
     * Reuses the voice ack path because the reply has the same ok/error/code shape; the event
     * itself is a direct chat delete.
     */
    fun emitChatDelete(messageId: String, onResult: (VoiceSimpleAckResult) -> Unit) {
        val payload = JSONObject().put("messageId", messageId.trim())
        emitVoiceWithAck(EVENT_DM_DELETE, payload, onResult)
    }

    /**
     * The payload is passed through as built by the caller; only the ack handling is shared.
     */
    fun emitChatUpdate(payload: JSONObject, onResult: (VoiceSimpleAckResult) -> Unit) {
        emitVoiceWithAck(EVENT_DM_UPDATE, payload, onResult)
    }

    fun emitGroupChatDelete(messageId: String, onResult: (VoiceSimpleAckResult) -> Unit) {
        val payload = JSONObject().put("messageId", messageId.trim())
        emitVoiceWithAck(EVENT_GC_DELETE, payload, onResult)
    }

    /**
     * Same shape as `emitVoiceMute`: blank ids return without calling `onResult`, and with no
     * callback the event is sent without an ack.
     */
    fun emitVoiceDeafen(
        chatId: String,
        topicId: String,
        deafened: Boolean,
        onResult: ((VoiceSimpleAckResult) -> Unit)? = null,
    ) {
        val cid = chatId.trim()
        val tid = topicId.trim()
        if (cid.isEmpty() || tid.isEmpty()) return
        val payload = JSONObject()
            .put("chatId", cid)
            .put("topicId", tid)
            .put("deafened", deafened)
        emitVoiceWithAck(EVENT_VOICE_DEAFEN, payload, onResult)
    }

    /**
     * Maps a moderation action string onto its event. An unknown action is rejected locally and
     * nothing is sent. The ids are trimmed but not checked for blanks.
     */
    fun emitVoiceModerate(
        chatId: String,
        topicId: String,
        targetUserId: String,
        action: String,
        onResult: (VoiceSimpleAckResult) -> Unit,
    ) {
        // Example: action "webcam-off" sends `voice:force-webcam-off`, and "kick" sends
        // `voice:kick`. The match is exact and case-sensitive, so "Mute" is rejected.
        val event =
            when (action) {
                "mute" -> EVENT_VOICE_FORCE_MUTE
                "deafen" -> EVENT_VOICE_FORCE_DEAFEN
                "unmute" -> EVENT_VOICE_FORCE_UNMUTE
                "undeafen" -> EVENT_VOICE_FORCE_UNDEAFEN
                "webcam-off" -> EVENT_VOICE_FORCE_WEBCAM_OFF
                "kick" -> EVENT_VOICE_KICK
                "ban" -> EVENT_VOICE_BAN
                else -> {
                    onResult(VoiceSimpleAckResult.Rejected("Неизвестное действие"))
                    return
                }
            }
        val payload = JSONObject()
            .put("chatId", chatId.trim())
            .put("topicId", topicId.trim())
            .put("targetUserId", targetUserId.trim())
        emitVoiceWithAck(event, payload, onResult)
    }

    /**
     * Shared sender for simple ok/error acks. With no callback it emits and returns without
     * checking the connection. With a callback it reports Disconnected when offline, or else the
     * parsed reply after at most `ACK_TIMEOUT_MS`.
     */
    private fun emitVoiceWithAck(
        event: String,
        payload: JSONObject,
        onResult: ((VoiceSimpleAckResult) -> Unit)?,
    ) {
        if (onResult == null) {
            transport.emit(event, payload)
            return
        }
        if (!transport.isConnected) {
            onResult(VoiceSimpleAckResult.Disconnected)
            return
        }
        transport.emitWithAck(
            event = event,
            payload = payload,
            timeoutMs = ACK_TIMEOUT_MS,
        ) { args ->
            onResult(parseVoiceSimpleAck(args))
        }
    }

    /**
     * Speaking and activity updates are sent without an ack and are dropped when the chat or topic
     * id is blank.
     */
    fun emitVoiceSpeaking(chatId: String, topicId: String, speaking: Boolean) {
        val cid = chatId.trim()
        val tid = topicId.trim()
        if (cid.isEmpty() || tid.isEmpty()) return
        transport.emit(
            EVENT_VOICE_SPEAKING,
            JSONObject()
                .put("chatId", cid)
                .put("topicId", tid)
                .put("speaking", speaking),
        )
    }

    fun emitVoiceActivity(chatId: String, topicId: String) {
        val cid = chatId.trim()
        val tid = topicId.trim()
        if (cid.isEmpty() || tid.isEmpty()) return
        transport.emit(EVENT_VOICE_ACTIVITY, JSONObject().put("chatId", cid).put("topicId", tid))
    }

    /**
     * Offer and answer both go through `emitVoiceSignal`, which drops the signal when the SDP type
     * or body is blank.
     */
    fun emitVoiceOffer(
        chatId: String,
        topicId: String,
        targetUserId: String,
        sdpType: String,
        sdp: String,
        webcamMid: String? = null,
        screenMid: String? = null,
    ) {
        emitVoiceSignal(
            event = EVENT_VOICE_OFFER,
            chatId = chatId,
            topicId = topicId,
            targetUserId = targetUserId,
            sdpType = sdpType,
            sdp = sdp,
            webcamMid = webcamMid,
            screenMid = screenMid,
        )
    }

    fun emitVoiceAnswer(
        chatId: String,
        topicId: String,
        targetUserId: String,
        sdpType: String,
        sdp: String,
        webcamMid: String? = null,
        screenMid: String? = null,
    ) {
        emitVoiceSignal(
            event = EVENT_VOICE_ANSWER,
            chatId = chatId,
            topicId = topicId,
            targetUserId = targetUserId,
            sdpType = sdpType,
            sdp = sdp,
            webcamMid = webcamMid,
            screenMid = screenMid,
        )
    }

    /**
     * Only the fields that are given are sent, so the server receives a partial update. Example:
     * webcamOn=true with everything else null sends chatId, topicId and webcamOn only.
     */
    fun emitVoiceMediaState(
        chatId: String,
        topicId: String,
        webcamOn: Boolean? = null,
        screenSharing: Boolean? = null,
        webcamMid: String? = null,
        screenMid: String? = null,
        onResult: ((VoiceSimpleAckResult) -> Unit)? = null,
    ) {
        val cid = chatId.trim()
        val tid = topicId.trim()
        if (cid.isEmpty() || tid.isEmpty()) return
        val payload =
            JSONObject()
                .put("chatId", cid)
                .put("topicId", tid)
                .apply {
                    if (webcamOn != null) put("webcamOn", webcamOn)
                    if (screenSharing != null) put("screenSharing", screenSharing)
                    val wm = webcamMid?.trim().orEmpty()
                    if (wm.isNotEmpty()) put("webcamMid", wm)
                    val sm = screenMid?.trim().orEmpty()
                    if (sm.isNotEmpty()) put("screenMid", sm)
                }
        // The log shows the raw mid arguments, before trimming, even when they were left out of
        // the payload.
        VoiceTopicDiag.log(
            "VOICE_VIDEO",
            "media-state emit webcamOn=$webcamOn screenSharing=$screenSharing " +
                "webcamMid=$webcamMid screenMid=$screenMid",
        )
        emitVoiceWithAck(EVENT_VOICE_MEDIA_STATE, payload, onResult)
    }

    /**
     * Always sent without an ack. A null `sharerId` is sent as an explicit JSON null rather than
     * left out.
     */
    fun emitVoiceWatch(chatId: String, topicId: String, sharerId: String?) {
        val cid = chatId.trim()
        val tid = topicId.trim()
        if (cid.isEmpty() || tid.isEmpty()) return
        val payload =
            JSONObject()
                .put("chatId", cid)
                .put("topicId", tid)
                .put("sharerId", sharerId ?: JSONObject.NULL)
        emitVoiceWithAck(EVENT_VOICE_WATCH, payload, null)
    }

    /**
     * A null `candidateJson` is sent as a null candidate, which the receiving side of this same
     * class reads as end of candidates.
     */
    fun emitVoiceIce(
        chatId: String,
        topicId: String,
        targetUserId: String,
        candidateJson: String?,
    ) {
        emitVoiceSignal(
            event = EVENT_VOICE_ICE,
            chatId = chatId,
            topicId = topicId,
            targetUserId = targetUserId,
            candidateJson = candidateJson,
            candidateEnd = candidateJson == null,
        )
    }

    fun emitVoiceRenegotiateRequest(chatId: String, topicId: String, targetUserId: String) {
        emitVoiceSignal(
            event = EVENT_VOICE_RENEGOTIATE_REQUEST,
            chatId = chatId,
            topicId = topicId,
            targetUserId = targetUserId,
        )
    }

    /**
     * Builds the common chatId, topicId and targetUserId payload, then adds the parts for each
     * event kind. Renegotiate requests carry only the ids. Nothing is sent if any id is blank.
     */
    private fun emitVoiceSignal(
        event: String,
        chatId: String,
        topicId: String,
        targetUserId: String,
        sdpType: String? = null,
        sdp: String? = null,
        candidateJson: String? = null,
        candidateEnd: Boolean = false,
        webcamMid: String? = null,
        screenMid: String? = null,
    ) {
        val cid = chatId.trim()
        val tid = topicId.trim()
        val target = targetUserId.trim()
        if (cid.isEmpty() || tid.isEmpty() || target.isEmpty()) return
        val payload = JSONObject()
            .put("chatId", cid)
            .put("topicId", tid)
            .put("targetUserId", target)
        when (event) {
            EVENT_VOICE_OFFER, EVENT_VOICE_ANSWER -> {
                // Returns before emitting, so an offer or answer without SDP is never sent.
                // Example: an sdpType of "offer" with a blank sdp sends nothing.
                if (sdpType.isNullOrBlank() || sdp.isNullOrBlank()) return
                // The SDP is nested as {"type":..,"sdp":..}, the same shape `parseVoiceSignal`
                // expects on receipt.
                payload.put("sdp", JSONObject().put("type", sdpType).put("sdp", sdp))
                webcamMid?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("webcamMid", it) }
                screenMid?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("screenMid", it) }
            }
            EVENT_VOICE_ICE ->
                if (candidateEnd || candidateJson.isNullOrBlank()) {
                    payload.put("candidate", JSONObject.NULL)
                } else {
                    // The candidate string is sent as a nested JSON object. If it fails to parse,
                    // the candidate is sent as null, which is indistinguishable from end of
                    // candidates.
                    runCatching { payload.put("candidate", JSONObject(candidateJson)) }
                        .onFailure { payload.put("candidate", JSONObject.NULL) }
                }
        }
        transport.emit(event, payload)
    }

    /**
     * Sends a direct chat message built by the caller as a JSON string. It reports Disconnected
     * when offline and Malformed when the string is not a JSON object, before any emit.
     */
    fun emitChatSend(
        payloadJson: String,
        timeoutMs: Long = ACK_TIMEOUT_MS,
        onResult: (DmSendAckResult) -> Unit,
    ) {
        if (!transport.isConnected) {
            onResult(DmSendAckResult.Disconnected)
            return
        }
        val payload = runCatching { JSONObject(payloadJson) }.getOrNull()
        if (payload == null) {
            onResult(DmSendAckResult.Malformed)
            return
        }
        transport.emitWithAck(
            event = EVENT_SEND,
            payload = payload,
            timeoutMs = timeoutMs,
        ) { args ->
            onResult(parseSendAck(args))
        }
    }

    /**
     * Registers handlers for voice, channel, direct call, reaction, pinned and permission events.
     * It is called only from `bindListenersOnce`, so it inherits the run-once guard.
     */
    private fun bindVoiceListeners() {
        // One handler serves both the voice and the group chat voice-updated event names. Payloads
        // without chatId or topicId are dropped silently.
        val onUpdated: (Array<Any?>) -> Unit = { args ->
            parseVoiceUpdated(args.firstOrNull())?.let { event ->
                VoiceTopicDiag.log(
                    "ADV_VOICE_STATE",
                    "chatId=${event.chatId} topicId=${event.topicId} participantCount=${event.memberCount}",
                )
                scope.launch { _voiceUpdated.emit(event) }
            }
        }
        // Every handler here emits through its own `scope.launch`. On the multi-threaded default
        // dispatcher two quick events are not guaranteed to reach the flow in arrival order,
        // except for direct call events (see below).
        transport.on(EVENT_VOICE_UPDATED, onUpdated)
        transport.on(EVENT_GC_VOICE_UPDATED, onUpdated)
        transport.on(EVENT_VOICE_OFFER) { args ->
            parseVoiceSignal(args.firstOrNull(), VoiceSignalEvent.Kind.Offer)?.let { signal ->
                VoiceTopicDiag.log("ADV_VOICE_OFFER_RECEIVE", "from=${signal.fromUserId}")
                scope.launch { _voiceSignals.emit(signal) }
            }
        }
        transport.on(EVENT_VOICE_ANSWER) { args ->
            parseVoiceSignal(args.firstOrNull(), VoiceSignalEvent.Kind.Answer)?.let { signal ->
                VoiceTopicDiag.log("ADV_VOICE_ANSWER_RECEIVE", "from=${signal.fromUserId}")
                scope.launch { _voiceSignals.emit(signal) }
            }
        }
        transport.on(EVENT_VOICE_ICE) { args ->
            parseVoiceSignal(args.firstOrNull(), VoiceSignalEvent.Kind.Ice)?.let { signal ->
                VoiceTopicDiag.log(
                    "ADV_VOICE_ICE_REMOTE",
                    "from=${signal.fromUserId} end=${signal.candidateEnd}",
                )
                scope.launch { _voiceSignals.emit(signal) }
            }
        }
        transport.on(EVENT_VOICE_RENEGOTIATE_REQUEST) { args ->
            parseVoiceSignal(args.firstOrNull(), VoiceSignalEvent.Kind.RenegotiateRequest)?.let { signal ->
                VoiceTopicDiag.log("ADV_VOICE_RENEGOTIATE_REQUEST_RECEIVE", "from=${signal.fromUserId}")
                scope.launch { _voiceSignals.emit(signal) }
            }
        }
        transport.on(EVENT_VOICE_MEDIA_STATE) { args ->
            parseVoiceMediaState(args.firstOrNull())?.let { event ->
                VoiceTopicDiag.log(
                    "VOICE_VIDEO",
                    "media-state recv userId=${event.userId} webcamOn=${event.webcamOn} " +
                        "screenSharing=${event.screenSharing}",
                )
                scope.launch { _voiceMediaState.emit(event) }
            }
        }
        // Each channel event name gets its own handler that closes over the name. The whole
        // payload is forwarded as `body`; `channelId` is null when missing.
        for (event in listOf(
            "channel:post",
            "channel:post:updated",
            "channel:post:deleted",
            "channel:post:reaction",
            "channel:comment",
            "poll:updated",
        )) {
            transport.on(event) { args ->
                val obj = asJsonObject(args.firstOrNull()) ?: return@on
                val channelEvent =
                    ChannelSocketEvent(
                        name = event,
                        channelId = readOptionalSocketId(obj, "channelId"),
                        body = obj,
                    )
                // Only post deletions also ping the rail flow. Other channel events do not.
                if (event == "channel:post:deleted") {
                    _railActivity.tryEmit(Unit)
                }
                scope.launch { _channelEvents.emit(channelEvent) }
            }
        }
        // All these direct call event names share one flow. A payload that is not a JSON object is
        // dropped.
        for (event in listOf(
            "dm-call:incoming",
            "dm-call:accepted",
            "dm-call:connected",
            "dm-call:ended",
            "dm-call:taken",
            "dm-call:resumed",
            "dm-call:peer-reconnecting",
            "dm-call:media-update",
            "dm-call:offer",
            "dm-call:answer",
            "dm-call:ice",
        )) {
            transport.on(event) { args ->
                val obj = asJsonObject(args.firstOrNull()) ?: return@on
                // UNDISPATCHED starts the emit on the transport callback's thread. When the buffer
                // has room, the event is in the flow before the callback returns, which keeps call
                // signalling in arrival order.
                scope.launch(start = CoroutineStart.UNDISPATCHED) { _dmCallEvents.emit(event to obj) }
            }
        }
        // Direct chat and group chat reactions share one flow, and the event shape is the same for
        // both.
        transport.on(EVENT_DM_REACTION) { args ->
            parseReaction(args.firstOrNull())?.let { event ->
                scope.launch { _reactions.emit(event) }
            }
        }
        transport.on(EVENT_GC_REACTION) { args ->
            parseReaction(args.firstOrNull())?.let { event ->
                scope.launch { _reactions.emit(event) }
            }
        }
        // The payload is ignored; collectors only learn that pinned items changed.
        transport.on(EVENT_PINNED_UPDATED) {
            scope.launch { _pinnedUpdates.emit(Unit) }
        }
        // All of chatId, topicId and a permissions object are required. Missing any of them drops
        // the event.
        transport.on(EVENT_VOICE_PERMISSIONS) { args ->
            val obj = asJsonObject(args.firstOrNull()) ?: return@on
            val chatId = readOptionalSocketId(obj, "chatId") ?: return@on
            val topicId = readOptionalSocketId(obj, "topicId") ?: return@on
            val permissions = parseVoicePermissions(obj.optJSONObject("permissions")) ?: return@on
            scope.launch { _voicePermissions.emit(VoicePermissionsEvent(chatId, topicId, permissions)) }
        }
        transport.on(EVENT_VOICE_EVENT) { args ->
            val obj = asJsonObject(args.firstOrNull()) ?: return@on
            val chatId = readOptionalSocketId(obj, "chatId") ?: return@on
            val topicId = readOptionalSocketId(obj, "topicId") ?: return@on
            val eventObj = obj.optJSONObject("event") ?: return@on
            // The text is required, and the literal "null" counts as missing. The id falls back to
            // the text when blank, so two events with the same text and no id get the same id.
            val text = eventObj.optString("text").takeIf { it.isNotBlank() && it != "null" } ?: return@on
            val roomEvent =
                VoiceRoomEvent(
                    id = eventObj.optString("id").takeIf { it.isNotBlank() } ?: text,
                    text = text,
                    at =
                        eventObj.optString("at").takeIf { it.isNotBlank() && it != "null" },
                )
            scope.launch { _voiceRoomEvents.emit(VoiceRoomEventMessage(chatId, topicId, roomEvent)) }
        }
        // muted and deafened default to false when absent. released and reason are null when blank
        // or the literal "null".
        transport.on(EVENT_VOICE_FORCE_STATE) { args ->
            val obj = asJsonObject(args.firstOrNull()) ?: return@on
            val chatId = readOptionalSocketId(obj, "chatId") ?: return@on
            val topicId = readOptionalSocketId(obj, "topicId") ?: return@on
            scope.launch {
                _voiceForced.emit(
                    VoiceForcedEvent(
                        chatId = chatId,
                        topicId = topicId,
                        muted = obj.optBoolean("muted", false),
                        deafened = obj.optBoolean("deafened", false),
                        released = obj.optString("released").takeIf { it.isNotBlank() && it != "null" },
                        reason = obj.optString("reason").takeIf { it.isNotBlank() && it != "null" },
                    ),
                )
            }
        }
        // Kicked and session-replaced events are each heard under both the voice and the group
        // chat voice event names and share one flow.
        val onKicked: (Array<Any?>) -> Unit = { args ->
            parseVoiceKicked(args.firstOrNull())?.let { event ->
                scope.launch { _voiceKicked.emit(event) }
            }
        }
        transport.on(EVENT_VOICE_KICKED, onKicked)
        transport.on(EVENT_GC_VOICE_KICKED, onKicked)
        val onSessionReplaced: (Array<Any?>) -> Unit = { args ->
            parseVoiceSessionReplaced(args.firstOrNull())?.let { event ->
                scope.launch { _voiceSessionReplaced.emit(event) }
            }
        }
        transport.on(EVENT_VOICE_SESSION_REPLACED, onSessionReplaced)
        transport.on(EVENT_GC_VOICE_SESSION_REPLACED, onSessionReplaced)
    }

    /**
     * Turns a voice join ack into a result. No arguments or a null first argument mean Timeout,
     * and a first argument that is not an object means Rejected.
     */
    private fun parseVoiceJoinAck(args: Array<Any?>?): VoiceJoinAckResult {
        val first = args?.firstOrNull() ?: return VoiceJoinAckResult.Timeout
        val obj = asJsonObject(first) ?: return VoiceJoinAckResult.Rejected("invalid ack", null)
        if (!obj.optBoolean("ok", false)) {
            // The error text falls back to "join rejected". A code of "null" becomes null.
            val error = obj.optString("error").ifBlank { "join rejected" }
            val code = obj.optString("code").takeIf { it.isNotBlank() && it != "null" }
            return VoiceJoinAckResult.Rejected(error, code)
        }
        // `clientId` is read from the top level and falls back to `myState.clientId`. A missing
        // `myState` gives muted and speaking false. The ICE servers are passed on as their raw
        // JSON text.
        val myState = obj.optJSONObject("myState")
        val iceServersJson = obj.optJSONArray("iceServers")
        return VoiceJoinAckResult.Ok(
            sessionId = obj.optString("sessionId").takeIf { it.isNotBlank() && it != "null" },
            clientId =
                obj.optString("clientId").takeIf { it.isNotBlank() && it != "null" }
                    ?: myState?.optString("clientId")?.takeIf { it.isNotBlank() && it != "null" },
            myMuted = myState?.optBoolean("muted", false) ?: false,
            mySpeaking = myState?.optBoolean("speaking", false) ?: false,
            replaced = obj.optBoolean("replaced", false),
            iceServersJson = iceServersJson?.toString(),
            iceTransportPolicy = obj.optString("iceTransportPolicy").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * Same layout as the join ack without the session fields. Example: {"ok":false} gives
     * Rejected("rejected", null).
     */
    private fun parseVoiceSimpleAck(args: Array<Any?>?): VoiceSimpleAckResult {
        val first = args?.firstOrNull() ?: return VoiceSimpleAckResult.Timeout
        val obj = asJsonObject(first) ?: return VoiceSimpleAckResult.Rejected("invalid ack")
        if (obj.optBoolean("ok", false)) {
            return VoiceSimpleAckResult.Ok
        }
        return VoiceSimpleAckResult.Rejected(
            obj.optString("error").ifBlank { "rejected" },
            obj.optString("code").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * Builds the participant list for a voice topic. Entries that are not objects or lack a userId
     * are skipped without failing the whole event.
     */
    private fun parseVoiceUpdated(raw: Any?): VoiceChannelUpdatedEvent? {
        val obj = asJsonObject(raw) ?: return null
        val chatId = readOptionalSocketId(obj, "chatId") ?: return null
        val topicId = readOptionalSocketId(obj, "topicId") ?: return null
        val participantsArr = obj.optJSONArray("participants")
        val participants = buildList {
            if (participantsArr != null) {
                for (i in 0 until participantsArr.length()) {
                    val item = participantsArr.optJSONObject(i) ?: continue
                    val userId = readOptionalSocketId(item, "userId") ?: continue
                    add(
                        VoiceParticipantDto(
                            userId = userId,
                            clientId =
                                readOptionalSocketId(item, "clientId")
                                    ?: readOptionalSocketId(item, "socketId"),
                            topicId = readOptionalSocketId(item, "topicId"),
                            muted = item.optBoolean("muted", false),
                            deafened = item.optBoolean("deafened", false),
                            lockedMuted = item.optBoolean("lockedMuted", false),
                            lockedDeafened = item.optBoolean("lockedDeafened", false),
                            speaking = item.optBoolean("speaking", false),
                            webcamOn = item.optBoolean("webcamOn", false),
                            screenSharing = item.optBoolean("screenSharing", false),
                            watchingUserId = readOptionalSocketId(item, "watchingUserId"),
                            displayId = item.optString("displayId").takeIf { it.isNotBlank() && it != "null" },
                            nickname = item.optString("nickname").takeIf { it.isNotBlank() && it != "null" },
                            isPremium = item.optBoolean("isPremium", false),
                            isOwner = item.optBoolean("isOwner", false),
                            role = item.optString("role").takeIf { it.isNotBlank() && it != "null" },
                            profileAvatarKey =
                                item.optString("profileAvatarKey").takeIf { it.isNotBlank() && it != "null" }
                                    ?: item.optString("avatarKey").takeIf { it.isNotBlank() && it != "null" },
                        ),
                    )
                }
            }
        }
        // Server counts win when the keys are present. Example: participants a, a, b with no
        // counts give memberCount 3, sessionCount 3, uniqueUserCount 2. With only memberCount 5
        // sent, sessionCount becomes 5 too and uniqueUserCount stays 2.
        val memberCount = if (obj.has("memberCount")) obj.optInt("memberCount") else participants.size
        val sessionCount = if (obj.has("sessionCount")) obj.optInt("sessionCount") else memberCount
        val uniqueUserCount =
            if (obj.has("uniqueUserCount")) obj.optInt("uniqueUserCount") else participants.map { it.userId }.toSet().size
        return VoiceChannelUpdatedEvent(
            chatId = chatId,
            topicId = topicId,
            participants = participants,
            memberCount = memberCount,
            sessionCount = sessionCount,
            uniqueUserCount = uniqueUserCount,
        )
    }

    /**
     * chatId, a topic id and fromUserId are required for every kind; targetUserId is optional.
     */
    private fun parseVoiceSignal(
        raw: Any?,
        kind: VoiceSignalEvent.Kind,
    ): VoiceSignalEvent? {
        val obj = asJsonObject(raw) ?: return null
        val chatId = readOptionalSocketId(obj, "chatId") ?: return null
        // The topic id is read from "topicId" first and falls back to "voiceTopicId".
        val topicId =
            readOptionalSocketId(obj, "topicId")
                ?: readOptionalSocketId(obj, "voiceTopicId")
                ?: return null
        val fromUserId = readOptionalSocketId(obj, "fromUserId") ?: return null
        val targetUserId = readOptionalSocketId(obj, "targetUserId")
        return when (kind) {
            VoiceSignalEvent.Kind.Offer, VoiceSignalEvent.Kind.Answer -> {
                // An offer or answer without a nested sdp object holding a non-blank type and body
                // is dropped.
                val sdp = obj.optJSONObject("sdp") ?: return null
                val sdpType = sdp.optString("type").takeIf { it.isNotBlank() } ?: return null
                val sdpBody = sdp.optString("sdp").takeIf { it.isNotBlank() } ?: return null
                return VoiceSignalEvent(
                    kind = kind,
                    chatId = chatId,
                    topicId = topicId,
                    fromUserId = fromUserId,
                    targetUserId = targetUserId,
                    sdpType = sdpType,
                    sdp = sdpBody,
                    webcamMid = obj.optString("webcamMid").takeIf { it.isNotBlank() && it != "null" },
                    screenMid = obj.optString("screenMid").takeIf { it.isNotBlank() && it != "null" },
                )
            }
            VoiceSignalEvent.Kind.Ice -> {
                // End of candidates is signalled by a missing key or an explicit null.
                val candidateEnd =
                    !obj.has("candidate") ||
                        obj.isNull("candidate") ||
                        obj.opt("candidate") == JSONObject.NULL
                // An object candidate is turned back into JSON text, and a string candidate is
                // kept unless blank or "null". Any other type (for example a number) yields null,
                // which then also marks end of candidates.
                val candidateJson =
                    when (val raw = if (obj.has("candidate") && !obj.isNull("candidate")) obj.opt("candidate") else null) {
                        null, JSONObject.NULL -> null
                        is JSONObject -> raw.toString()
                        is String -> raw.takeIf { it.isNotBlank() && it != "null" }
                        else -> null
                    }
                VoiceSignalEvent(
                    kind = kind,
                    chatId = chatId,
                    topicId = topicId,
                    fromUserId = fromUserId,
                    targetUserId = targetUserId,
                    candidateJson = candidateJson,
                    candidateEnd = candidateEnd || candidateJson == null,
                )
            }
            VoiceSignalEvent.Kind.RenegotiateRequest ->
                VoiceSignalEvent(
                    kind = kind,
                    chatId = chatId,
                    topicId = topicId,
                    fromUserId = fromUserId,
                    targetUserId = targetUserId,
                )
        }
    }

    /**
     * Flags are tri-state: null when the key is absent or JSON null. A collector can then tell
     * "not sent" from false.
     */
    private fun parseVoiceMediaState(raw: Any?): VoiceMediaStateEvent? {
        val obj = asJsonObject(raw) ?: return null
        val chatId = readOptionalSocketId(obj, "chatId") ?: return null
        val topicId = readOptionalSocketId(obj, "topicId") ?: return null
        val userId = readOptionalSocketId(obj, "userId") ?: return null
        return VoiceMediaStateEvent(
            chatId = chatId,
            topicId = topicId,
            userId = userId,
            webcamOn = if (obj.has("webcamOn") && !obj.isNull("webcamOn")) obj.optBoolean("webcamOn") else null,
            screenSharing =
                if (obj.has("screenSharing") && !obj.isNull("screenSharing")) obj.optBoolean("screenSharing") else null,
            webcamMid = obj.optString("webcamMid").takeIf { it.isNotBlank() && it != "null" },
            screenMid = obj.optString("screenMid").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * `by` is optional; `banned` defaults to false, so a plain kick comes through as banned=false.
     */
    private fun parseVoiceKicked(raw: Any?): VoiceKickedEvent? {
        val obj = asJsonObject(raw) ?: return null
        val chatId = readOptionalSocketId(obj, "chatId") ?: return null
        val topicId = readOptionalSocketId(obj, "topicId") ?: return null
        return VoiceKickedEvent(
            chatId = chatId,
            topicId = topicId,
            by = readOptionalSocketId(obj, "by"),
            banned = obj.optBoolean("banned", false),
        )
    }

    private fun parseVoiceSessionReplaced(raw: Any?): VoiceSessionReplacedEvent? {
        val obj = asJsonObject(raw) ?: return null
        val chatId = readOptionalSocketId(obj, "chatId") ?: return null
        val topicId = readOptionalSocketId(obj, "topicId") ?: return null
        return VoiceSessionReplacedEvent(
            chatId = chatId,
            topicId = topicId,
            reason = obj.optString("reason").takeIf { it.isNotBlank() && it != "null" },
            code = obj.optString("code").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * No arguments at all mean Timeout. An empty argument list, a non-object reply, or an ok reply
     * without a decodable message are Malformed. ok=false gives Rejected with the server's error
     * or a fixed fallback text.
     */
    private fun parseSendAck(args: Array<Any?>?): DmSendAckResult {
        if (args == null) return DmSendAckResult.Timeout
        val first = args.firstOrNull() ?: return DmSendAckResult.Malformed
        val obj = when (first) {
            is JSONObject -> first
            is Map<*, *> -> JSONObject(first)
            is String -> runCatching { JSONObject(first) }.getOrNull()
            else -> null
        } ?: return DmSendAckResult.Malformed

        if (!obj.optBoolean("ok", false)) {
            val error = obj.optString("error").ifBlank { "Не удалось отправить сообщение" }
            return DmSendAckResult.Rejected(error)
        }
        val messageRaw = obj.opt("message") ?: return DmSendAckResult.Malformed
        val parsed = parseMessageArg(messageRaw) ?: return DmSendAckResult.Malformed
        return DmSendAckResult.Ok(parsed)
    }

    /**
     * Decodes with the injected `Json`. Any decoding exception yields null, so a malformed message
     * is dropped by its listener without a trace.
     */
    private fun parseMessageArg(raw: Any?): DmMessageDto? {
        if (raw == null) return null
        return try {
            val payload =
                when (raw) {
                    is JSONObject -> raw.toString()
                    is String -> raw
                    is Map<*, *> -> JSONObject(raw).toString()
                    else -> return null
                }
            json.decodeFromString(DmMessageDto.serializer(), payload)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A receipt needs at least one non-blank message id. An unknown type is still emitted, with no
     * timestamp.
     */
    private fun parseReceipt(raw: Any?): ChatReceiptEvent? {
        val obj = asJsonObject(raw) ?: return null
        // The type is trimmed and lower-cased first, so " READ " counts as Read.
        val type = when (obj.optString("type").trim().lowercase()) {
            "delivered" -> ChatReceiptEvent.ReceiptType.Delivered
            "read" -> ChatReceiptEvent.ReceiptType.Read
            else -> ChatReceiptEvent.ReceiptType.Unknown
        }
        val ids = mutableListOf<String>()
        val arr = obj.optJSONArray("messageIds")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val id = arr.optString(i).trim()
                if (id.isNotEmpty()) ids.add(id)
            }
        }
        if (ids.isEmpty()) return null

        // Each type reads its own timestamp key. Example: type delivered with only readAt set
        // gives a null timestamp.
        val timestamp =
            when (type) {
                ChatReceiptEvent.ReceiptType.Delivered ->
                    obj.optString("deliveredAt").takeIf { it.isNotBlank() }
                ChatReceiptEvent.ReceiptType.Read ->
                    obj.optString("readAt").takeIf { it.isNotBlank() }
                ChatReceiptEvent.ReceiptType.Unknown -> null
            }

        return ChatReceiptEvent(type = type, messageIds = ids, atIso = timestamp)
    }

    /**
     * Typing events without a sender are dropped; `active` defaults to false, so a missing flag
     * reads as stopped.
     */
    private fun parseTyping(raw: Any?): ChatTypingEvent? {
        val obj = asJsonObject(raw) ?: return null
        val fromId = obj.optString("fromId").trim()
        if (fromId.isEmpty()) return null
        val active = obj.optBoolean("active", false)
        return ChatTypingEvent(fromId = fromId, active = active)
    }

    private fun parseDeletedId(raw: Any?): String? {
        val obj = asJsonObject(raw) ?: return null
        val id = obj.optString("id").trim()
        return id.takeIf { it.isNotEmpty() }
    }

    /**
     * chatId is read as a trimmed string here, while topicId goes through `readOptionalSocketId`.
     * The nested message must decode as a group chat message, or the whole event is dropped.
     */
    private fun parseGroupMessage(raw: Any?): GroupChatReceiveEvent? {
        val obj = asJsonObject(raw) ?: return null
        val chatId = obj.optString("chatId").trim()
        if (chatId.isEmpty()) return null
        val topicId = readOptionalSocketId(obj, "topicId")
        val messageRaw = obj.opt("message") ?: return null
        val message = parseGroupMessageArg(messageRaw) ?: return null
        return GroupChatReceiveEvent(chatId = chatId, topicId = topicId, message = message)
    }

    /**
     * The message id falls back from "messageId" to "gcMessageId". Reactions default to "[]" when
     * missing.
     */
    private fun parseReaction(raw: Any?): MessageReactionEvent? {
        val obj = asJsonObject(raw) ?: return null
        val messageId =
            readOptionalSocketId(obj, "messageId")
                ?: readOptionalSocketId(obj, "gcMessageId")
                ?: return null
        val chatId = readOptionalSocketId(obj, "chatId")
        val reactionsJson = obj.optJSONArray("reactions")?.toString() ?: "[]"
        val my = obj.optString("myReaction").takeIf { it.isNotBlank() && it != "null" }
        // Tells "key absent" apart from "key present but null". Example: {"myReaction":null} gives
        // myReaction null with hasMyReaction true, which marks an explicit clear.
        val hasMy = obj.has("myReaction")
        return MessageReactionEvent(
            messageId = messageId,
            chatId = chatId,
            reactionsJson = reactionsJson,
            myReaction = my,
            hasMyReaction = hasMy,
        )
    }

    /**
     * Blank permission strings fall back to "all", and showVoiceEvents defaults to true.
     */
    private fun parseVoicePermissions(obj: JSONObject?): VoiceRoomPermissions? {
        if (obj == null) return null
        return VoiceRoomPermissions(
            whoCanSpeak = obj.optString("whoCanSpeak").ifBlank { "all" },
            whoCanPtt = obj.optString("whoCanPtt").ifBlank { "all" },
            whoCanCamera = obj.optString("whoCanCamera").ifBlank { "all" },
            whoCanScreenShare = obj.optString("whoCanScreenShare").ifBlank { "all" },
            showVoiceEvents = obj.optBoolean("showVoiceEvents", true),
        )
    }

    /**
     * Both chatId and messageId are required; topicId is optional.
     */
    private fun parseGroupDeleted(raw: Any?): GroupChatDeletedEvent? {
        val obj = asJsonObject(raw) ?: return null
        val chatId = obj.optString("chatId").trim()
        val messageId = obj.optString("messageId").trim()
        if (chatId.isEmpty() || messageId.isEmpty()) return null
        val topicId = readOptionalSocketId(obj, "topicId")
        return GroupChatDeletedEvent(chatId = chatId, topicId = topicId, messageId = messageId)
    }

    /**
     * readerId is optional, but at least one non-blank message id is required.
     */
    private fun parseGroupReadReceipt(raw: Any?): GroupChatReadReceiptEvent? {
        val obj = asJsonObject(raw) ?: return null
        val chatId = obj.optString("chatId").trim()
        if (chatId.isEmpty()) return null
        val readerId = obj.optString("readerId").trim().takeIf { it.isNotEmpty() }
        val ids = mutableListOf<String>()
        val arr = obj.optJSONArray("messageIds")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val id = arr.optString(i).trim()
                if (id.isNotEmpty()) ids.add(id)
            }
        }
        if (ids.isEmpty()) return null
        return GroupChatReadReceiptEvent(chatId = chatId, readerId = readerId, messageIds = ids)
    }

    private fun parseGroupRemoved(raw: Any?): GroupChatRemovedEvent? {
        val obj = asJsonObject(raw) ?: return null
        val chatId = obj.optString("chatId").trim()
        if (chatId.isEmpty()) return null
        val banned = obj.optBoolean("banned", false)
        return GroupChatRemovedEvent(chatId = chatId, banned = banned)
    }

    /**
     * Used by the group meta events, which only need to know which chat changed.
     */
    private fun parseGroupChatId(raw: Any?): String? {
        val obj = asJsonObject(raw) ?: return null
        return obj.optString("chatId").trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Same decoding rules as `parseMessageArg`, with the group message serializer.
     */
    private fun parseGroupMessageArg(raw: Any?): GroupChatMessageDto? {
        if (raw == null) return null
        return try {
            val payload =
                when (raw) {
                    is JSONObject -> raw.toString()
                    is String -> raw
                    is Map<*, *> -> JSONObject(raw).toString()
                    else -> return null
                }
            json.decodeFromString(GroupChatMessageDto.serializer(), payload)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Turns a socket argument into a JSONObject. Strings and maps that fail to convert give null
     * instead of throwing.
     */
    private fun asJsonObject(raw: Any?): JSONObject? =
        when (raw) {
            is JSONObject -> raw
            is String -> runCatching { JSONObject(raw) }.getOrNull()
            is Map<*, *> -> runCatching { JSONObject(raw) }.getOrNull()
            else -> null
        }

    /**
     * Missing keys, JSON null and the null sentinel all give null. Any other value, numbers
     * included, is turned into text and handed to `GroupChatRealtimePolicy.normalizeTopicId`,
     * whose result is returned as is.
     */
    private fun readOptionalSocketId(obj: JSONObject, key: String): String? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val value = obj.opt(key) ?: return null
        if (value == JSONObject.NULL) return null
        return GroupChatRealtimePolicy.normalizeTopicId(value.toString())
    }

    private fun bindListenersOnce() {
        // `compareAndSet` turns every call after the first into a no-op, so each event has exactly
        // one handler per client instance.
        if (!listenersBound.compareAndSet(false, true)) return

        // Direct chat handlers: a payload that does not parse is dropped without a trace, and a
        // valid one is emitted on its flow.
        transport.on(EVENT_RECEIVE) { args ->
            val dto = parseMessageArg(args.firstOrNull()) ?: return@on
            scope.launch { _messages.emit(ChatReceiveEvent(dto)) }
        }

        transport.on(EVENT_RECEIPT) { args ->
            val event = parseReceipt(args.firstOrNull()) ?: return@on
            scope.launch { _receipts.emit(event) }
        }

        transport.on(EVENT_TYPING) { args ->
            val event = parseTyping(args.firstOrNull()) ?: return@on
            scope.launch { _typing.emit(event) }
        }

        transport.on(EVENT_UPDATED) { args ->
            val dto = parseMessageArg(args.firstOrNull()) ?: return@on
            scope.launch { _updated.emit(ChatUpdatedEvent(dto)) }
        }

        // A delete both emits the id and pings the rail flow. The rail ping uses `tryEmit`
        // directly, without a coroutine.
        transport.on(EVENT_DELETED) { args ->
            val id = parseDeletedId(args.firstOrNull()) ?: return@on
            scope.launch { _deleted.emit(ChatDeletedEvent(id)) }
            _railActivity.tryEmit(Unit)
        }

        // The payload is ignored; only the fact that activity happened is passed on.
        transport.on(EVENT_RAIL_ACTIVITY) {
            _railActivity.tryEmit(Unit)
        }

        // The only handler that records a parse failure, in `lastIgnoredReason`, so
        // `diagnosticSnapshot` can show dropped group messages.
        transport.on(EVENT_GC_MESSAGE) { args ->
            val event = parseGroupMessage(args.firstOrNull())
            if (event == null) {
                lastIgnoredReason.set("parse_failed")
                GroupChatDiag.log("GC_MESSAGE_IGNORE", "reason=parse_failed")
                return@on
            }
            // The raw ids are recorded before the emit is launched, so a snapshot taken right
            // after the event already shows them.
            lastRawEventChatId.set(event.chatId)
            lastRawMessageId.set(event.message.id)
            GroupChatDiag.log(
                "GC_MESSAGE_RAW",
                "chatId=${event.chatId} topicId=${event.topicId} messageId=${event.message.id} " +
                    "senderId=${event.message.senderId}",
            )
            scope.launch { _groupMessages.emit(event) }
        }

        // chatId is required. The title and sender name carry fallback display texts; messageId
        // and preview may be empty strings.
        transport.on(EVENT_MENTION) { args ->
            val obj = asJsonObject(args.firstOrNull()) ?: return@on
            val chatId = obj.optString("chatId").trim()
            if (chatId.isEmpty()) return@on
            val event =
                MentionEvent(
                    chatId = chatId,
                    topicId = readOptionalSocketId(obj, "topicId"),
                    messageId = obj.optString("messageId"),
                    chatTitle = obj.optString("chatTitle", "Чат"),
                    fromName = obj.optString("fromName", "Кто-то"),
                    preview = obj.optString("preview"),
                )
            scope.launch { _mentions.emit(event) }
        }

        // Edited group messages reuse the receive parser and event type.
        transport.on(EVENT_GC_UPDATED) { args ->
            val event = parseGroupMessage(args.firstOrNull()) ?: return@on
            scope.launch { _groupUpdated.emit(event) }
        }

        transport.on(EVENT_GC_DELETED) { args ->
            val event = parseGroupDeleted(args.firstOrNull()) ?: return@on
            scope.launch { _groupDeleted.emit(event) }
            _railActivity.tryEmit(Unit)
        }

        transport.on(EVENT_GC_READ_RECEIPT) { args ->
            val event = parseGroupReadReceipt(args.firstOrNull()) ?: return@on
            GroupChatDiag.log(
                "GC_READ_RECEIPT",
                "chatId=${event.chatId} readerId=${event.readerId} count=${event.messageIds.size}",
            )
            scope.launch { _groupReadReceipts.emit(event) }
        }

        transport.on(EVENT_GC_REMOVED) { args ->
            val event = parseGroupRemoved(args.firstOrNull()) ?: return@on
            GroupChatDiag.log("GC_REMOVED", "chatId=${event.chatId} banned=${event.banned}")
            scope.launch { _groupRemoved.emit(event) }
        }
        // Each group meta event passes only the parsed chatId to a helper launched on the scope,
        // and the rest of the payload is ignored. The topics handler also passes this client.
        transport.on(EVENT_GC_SETTINGS_UPDATED) { args ->
            val chatId = parseGroupChatId(args.firstOrNull()) ?: return@on
            scope.launch { emitGroupSettingsTick(chatId) }
        }
        transport.on(EVENT_GC_PERMISSIONS_UPDATED) { args ->
            val chatId = parseGroupChatId(args.firstOrNull()) ?: return@on
            scope.launch { emitGroupPermissionsTick(chatId) }
        }
        transport.on(EVENT_GC_ACCESS_CHANGED) { args ->
            val chatId = parseGroupChatId(args.firstOrNull()) ?: return@on
            scope.launch { emitGroupAccessTick(chatId) }
        }
        transport.on(EVENT_GC_MEMBERS_CHANGED) { args ->
            val chatId = parseGroupChatId(args.firstOrNull()) ?: return@on
            scope.launch { emitGroupMembersTick(chatId) }
        }
        transport.on(EVENT_GC_MEMBER_UPDATED) { args ->
            val chatId = parseGroupChatId(args.firstOrNull()) ?: return@on
            scope.launch { emitGroupMemberListTick(chatId) }
        }
        transport.on(EVENT_GC_TOPICS_UPDATED) { args ->
            val chatId = parseGroupChatId(args.firstOrNull()) ?: return@on
            scope.launch { emitGroupChatMetaTick(this@LorroliaRealtimeClient, chatId) }
        }
        // Voice, channel and call handlers are bound last, behind the same run-once guard.
        bindVoiceListeners()
    }

    companion object {
        /**
         * Ack timeout for voice, direct call and send acks, unless a caller passes its own.
         */
        const val ACK_TIMEOUT_MS = 10_000L
        /**
         * Group joins wait half as long as the general ack timeout before a Timeout result is
         * emitted.
         */
        const val JOIN_ACK_TIMEOUT_MS = 5_000L
        /**
         * Passed to `transport.connect` as the socket path.
         */
        const val SOCKET_PATH = "/socket.io/"

        const val EVENT_SEND = "chat:send"
        const val EVENT_DELIVERED_SYNC = "chat:delivered-sync"
        const val EVENT_READ = "chat:read"
        const val EVENT_TYPING_START = "chat:typing-start"
        const val EVENT_TYPING_STOP = "chat:typing-stop"
        const val EVENT_RECEIVE = "chat:receive"
        const val EVENT_RECEIPT = "chat:receipt"
        const val EVENT_TYPING = "chat:typing"
        const val EVENT_UPDATED = "chat:updated"
        const val EVENT_DELETED = "chat:deleted"
        const val EVENT_RAIL_ACTIVITY = "rail:activity"
        const val EVENT_GC_JOIN = "groupchat:join"
        const val EVENT_GC_LEAVE = "groupchat:leave"
        const val EVENT_GC_MESSAGE = "groupchat:message"
        const val EVENT_GC_DELETED = "groupchat:deleted"
        const val EVENT_GC_DELETE = "groupchat:delete"
        const val EVENT_GC_READ = "groupchat:read"
        const val EVENT_MENTION = "mention:new"
        const val EVENT_GC_UPDATED = "groupchat:message-updated"
        const val EVENT_GC_READ_RECEIPT = "groupchat:read-receipt"
        const val EVENT_GC_REMOVED = "groupchat:removed"
        const val EVENT_GC_SETTINGS_UPDATED = "groupchat:settings-updated"
        const val EVENT_GC_PERMISSIONS_UPDATED = "groupchat:permissions-updated"
        const val EVENT_GC_ACCESS_CHANGED = "groupchat:access-changed"
        const val EVENT_GC_MEMBERS_CHANGED = "groupchat:members-changed"
        const val EVENT_GC_MEMBER_UPDATED = "groupchat:member-updated"
        const val EVENT_GC_TOPICS_UPDATED = "groupchat:topics-updated"
        const val EVENT_VOICE_JOIN = "voice:join"
        const val EVENT_VOICE_LEAVE = "voice:leave"
        const val EVENT_VOICE_MUTE = "voice:mute"
        const val EVENT_VOICE_DEAFEN = "voice:deafen"
        const val EVENT_VOICE_WATCH = "voice:watch"
        const val EVENT_VOICE_UPDATED = "voice:updated"
        const val EVENT_GC_VOICE_UPDATED = "groupchat:voice-updated"
        const val EVENT_VOICE_OFFER = "voice:offer"
        const val EVENT_VOICE_ANSWER = "voice:answer"
        const val EVENT_VOICE_ICE = "voice:ice-candidate"
        const val EVENT_VOICE_RENEGOTIATE_REQUEST = "voice:renegotiate-request"
        const val EVENT_VOICE_KICK = "voice:kick"
        const val EVENT_VOICE_KICKED = "voice:kicked"
        const val EVENT_GC_VOICE_KICKED = "groupchat:voice-kicked"
        const val EVENT_VOICE_BAN = "voice:ban"
        const val EVENT_VOICE_FORCE_MUTE = "voice:force-mute"
        const val EVENT_VOICE_FORCE_DEAFEN = "voice:force-deafen"
        const val EVENT_VOICE_FORCE_UNMUTE = "voice:force-unmute"
        const val EVENT_VOICE_FORCE_UNDEAFEN = "voice:force-undeafen"
        const val EVENT_VOICE_FORCE_WEBCAM_OFF = "voice:force-webcam-off"
        const val EVENT_VOICE_ACTIVITY = "voice:activity"
        const val EVENT_VOICE_SPEAKING = "voice:speaking"
        const val EVENT_VOICE_MEDIA_STATE = "voice:media-state"
        const val EVENT_VOICE_SESSION_REPLACED = "voice:session-replaced"
        const val EVENT_GC_VOICE_SESSION_REPLACED = "groupchat:voice-session-replaced"
        const val EVENT_DM_DELETE = "chat:delete"
        const val EVENT_DM_UPDATE = "chat:update"
        const val EVENT_DM_REACTION = "message:reaction"
        const val EVENT_GC_REACTION = "groupchat:message:reaction"
        const val EVENT_PINNED_UPDATED = "pinned:updated"
        const val EVENT_VOICE_FORCE_STATE = "voice:force-state"
        const val EVENT_VOICE_PERMISSIONS = "voice:permissions"
        const val EVENT_VOICE_EVENT = "voice:event"
        /**
         * Extra buffer slots for most event flows, beyond which emitters suspend.
         */
        const val SHARED_FLOW_BUFFER = 128
    }
}
