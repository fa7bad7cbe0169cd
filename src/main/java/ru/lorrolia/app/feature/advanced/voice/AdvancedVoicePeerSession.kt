/*
 * Wraps one WebRTC peer connection to a single remote participant of a voice channel. The init
 * block builds the connection in unified-plan mode with continual ICE gathering, attaches the
 * local audio track, and routes ICE, connection-state, renegotiation and remote-track events to
 * the constructor callbacks. Offer and answer steps are suspend functions that turn SdpObserver
 * callbacks into coroutine results and update the volatile negotiation flags that callers read.
 * Camera and screen video senders are remembered by sender id so that a new track can replace the
 * old one in place before a fresh sender is added. Once close() sets the closed flag, observer
 * events are dropped, the media and stats methods return early, and the connection is disposed
 * later on a background thread.
 */
package ru.lorrolia.app.feature.advanced.voice

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import ru.lorrolia.app.core.debug.VoiceTopicDiag

/**
 * Один [PeerConnection] к удалённому участнику голосового канала.
 * [remoteClientId] пустой, пока не задан.
 */
internal class AdvancedVoicePeerSession(
  val remoteUserId: String,
  private val factory: PeerConnectionFactory,
  private val iceServers: List<PeerConnection.IceServer>,
  private val localAudioTrack: AudioTrack,
  private val polite: Boolean,
  val generation: Int,
  @Volatile var remoteClientId: String = "",
  val peerInstanceId: String = "${remoteUserId.trim()}:${remoteClientId.ifBlank { "unknown" }}:$generation",
  private val onLocalIce: (IceCandidate?) -> Unit,
  private val onConnectionState: (PeerConnection.PeerConnectionState) -> Unit,
  private val onRemoteAudio: (active: Boolean) -> Unit,
  private val onRenegotiationNeeded: () -> Unit,
  private val onRemoteVideo: (track: VideoTrack, mid: String?) -> Unit,
) {
  companion object {
    /** Задержка перед dispose после close. */
    private const val DISPOSE_DELAY_MS = 500L

    /**
     * Writes the keys candidate, sdpMid and sdpMLineIndex, the same keys parseIceCandidate reads,
     * so its output can be parsed back into an equal candidate.
     */
    fun iceToJson(candidate: IceCandidate): String =
      JSONObject()
        .put("candidate", candidate.sdp)
        .put("sdpMid", candidate.sdpMid)
        .put("sdpMLineIndex", candidate.sdpMLineIndex)
        .toString()

    /**
     * Returns null for text that is not valid JSON, because runCatching absorbs the exception, and
     * for a missing or blank "candidate"; the return inside ifBlank leaves the whole function.
     */
    fun parseIceCandidate(json: String): IceCandidate? = runCatching {
      val o = JSONObject(json)
      val sdp = o.optString("candidate").ifBlank { return null }
      // A blank sdpMid becomes null, not an empty string.
      val sdpMid = o.optString("sdpMid").ifBlank { null }
      // A missing or JSON-null index falls back to 0, so {"candidate":"x","sdpMLineIndex":null}
      // yields index 0.
      val sdpMLineIndex = if (o.has("sdpMLineIndex") && !o.isNull("sdpMLineIndex")) {
        o.optInt("sdpMLineIndex")
      } else {
        0
      }
      IceCandidate(sdpMid, sdpMLineIndex, sdp)
    }.getOrNull()

    /**
     * Lowercases the SDP and pads it with spaces so that a type at the very end still matches as a
     * whole token; the first match wins in the order relay, srflx, prflx, host. For example,
     * "candidate:1 1 udp 2122 ... typ host" gives "host".
     */
    private fun candidateTypeHint(c: IceCandidate): String {
      val sdp = c.sdp.lowercase()
      val t = " $sdp "
      return when {
        " typ relay " in t || sdp.contains(" typ relay") -> "relay"
        " typ srflx " in t || sdp.contains(" typ srflx") -> "srflx"
        " typ prflx " in t || sdp.contains(" typ prflx") -> "prflx"
        " typ host " in t || sdp.contains(" typ host") -> "host"
        else -> "unknown"
      }
    }

    /**
     * Matches udp or tcp only as a whole space-separated token, checking udp first; the result is
     * used only in the local ICE log line.
     */
    private fun candidateProtocolHint(c: IceCandidate): String {
      val sdp = c.sdp.lowercase()
      val t = " $sdp "
      return when {
        " udp " in t -> "udp"
        " tcp " in t -> "tcp"
        else -> "unknown"
      }
    }
  }

  /**
   * Assigned once in init and never null, because a null from createPeerConnection throws before
   * the session exists.
   */
  val pc: PeerConnection

  /**
   * Set to true only after a remote description applies in either answer path, and never reset
   * here.
   */
  @Volatile var remoteDescriptionSet: Boolean = false
  /**
   * True only while createAndSetLocalOffer is running, including while it waits on the native
   * callbacks.
   */
  @Volatile var makingOffer: Boolean = false
  @Volatile var hasRemoteAudioTrack: Boolean = false
  /**
   * True only for the span of applyRemoteAnswer; the finally block clears it even when applying
   * the answer fails.
   */
  @Volatile var isSettingRemoteAnswerPending: Boolean = false
  /**
   * Wall-clock time at which the local offer was set; it goes back to 0 once an answer is applied
   * or a remote offer is answered.
   */
  @Volatile var localOfferAtMs: Long = 0L
  @Volatile private var remoteAudioTrack: AudioTrack? = null

  /**
   * Hold the last values passed to setRemoteAudio, so a track that arrives later picks them up
   * through applyRemoteAudio.
   */
  @Volatile private var remoteDeafened: Boolean = false
  @Volatile private var remoteVolume: Double = 1.0

  /**
   * One-way flag: it flips from false to true only in close() and is checked by every observer
   * callback.
   */
  private val closed = AtomicBoolean(false)

  init {
    val rtcConfig =
      PeerConnection.RTCConfiguration(iceServers).apply {
        // Unified plan is what makes the transceivers and mids read by onAddTrack and
        // getLocalVideoMid available.
        sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        // Gathering goes on after the first pass, so onLocalIce can fire again later, for example
        // when the network changes.
        continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
      }
    pc = factory.createPeerConnection(
      rtcConfig,
      object : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
          // Only CONNECTED and COMPLETED are forwarded, both mapped to CONNECTED, so the caller
          // can receive CONNECTED both from here and from onConnectionChange; failure states reach
          // it only through onConnectionChange.
          if (closed.get() || newState == null) return
          if (newState == PeerConnection.IceConnectionState.CONNECTED ||
            newState == PeerConnection.IceConnectionState.COMPLETED
          ) {
            VoiceTopicDiag.log(
              "ADV_VOICE_ICE_STATE",
              "remoteId=$remoteUserId state=$newState",
            )
            onConnectionState(PeerConnection.PeerConnectionState.CONNECTED)
          }
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
          if (closed.get() || newState == null) return
          VoiceTopicDiag.log(
            "ADV_VOICE_ICE_GATHERING_STATE",
            "remoteId=$remoteUserId state=$newState",
          )
        }
        override fun onIceCandidate(candidate: IceCandidate?) {
          if (closed.get()) return
          if (candidate != null) {
            VoiceTopicDiag.log(
              "ADV_VOICE_ICE_LOCAL",
              "remoteId=$remoteUserId type=${candidateTypeHint(candidate)} protocol=${candidateProtocolHint(candidate)}",
            )
          } else {
            VoiceTopicDiag.log(
              "ADV_VOICE_ICE_GATHER_COMPLETE",
              "remoteId=$remoteUserId",
            )
          }
          // A null candidate, which marks the end of gathering, is forwarded too, so the caller
          // can pass it on to the remote side.
          onLocalIce(candidate)
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
        override fun onAddStream(stream: MediaStream?) = Unit
        override fun onRemoveStream(stream: MediaStream?) = Unit
        override fun onDataChannel(dc: DataChannel?) = Unit
        override fun onRenegotiationNeeded() {
          if (closed.get()) return
          VoiceTopicDiag.log("VOICE_VIDEO", "onRenegotiationNeeded remoteId=$remoteUserId")
          onRenegotiationNeeded.invoke()
        }
        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
          if (closed.get()) return
          // A receiver or track that is missing is ignored.
          val track = receiver?.track() ?: return
          val current = remoteAudioTrack
          // Второй аудио-трек при уже имеющемся основном — звук демонстрации экрана.
          if (track.kind() == "audio" && current != null && current.id() != track.id()) {
            remoteScreenAudioTrack = track as? AudioTrack
            applyRemoteAudio()
            VoiceTopicDiag.log(
              "ADV_VOICE_REMOTE_TRACK",
              "remoteUserId=$remoteUserId screen sound trackId=${track.id()}",
            )
            return
          }
          if (track.kind() == "audio") {
            // The safe cast stores null if the audio track is not an AudioTrack, yet
            // hasRemoteAudioTrack still becomes true.
            remoteAudioTrack = track as? AudioTrack
            // The stored volume and deafen state are applied before the track is reported, so a
            // setRemoteAudio call made before the track arrived still takes effect.
            applyRemoteAudio()
            hasRemoteAudioTrack = true
            VoiceTopicDiag.log(
              "ADV_VOICE_REMOTE_TRACK",
              "remoteUserId=$remoteUserId remoteClientId=$remoteClientId peerInstanceId=$peerInstanceId trackId=${track.id()} kind=audio enabled=${track.enabled()} state=${track.state()}",
            )
            onRemoteAudio(true)
          } else if (track.kind() == "video") {
            // The track is enabled before it is handed to onRemoteVideo.
            track.setEnabled(true)
            // The mid comes from the transceiver whose receiver is this one; it is null if none
            // matches or no mid has been assigned yet.
            val mid = pc.transceivers.firstOrNull { it.receiver == receiver }?.mid
            VoiceTopicDiag.log(
              "VOICE_VIDEO",
              "remote video track remoteUserId=$remoteUserId mid=$mid trackId=${track.id()}",
            )
            onRemoteVideo(track as VideoTrack, mid)
          }
        }
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
          if (closed.get() || newState == null) return
          VoiceTopicDiag.log(
            "ADV_VOICE_PC_STATE",
            "remoteId=$remoteUserId state=$newState",
          )
          // Every non-null state is forwarded, including failed and closed ones.
          onConnectionState(newState)
        }
      },
    ) ?: error("PeerConnection create failed for $remoteUserId")
    localAudioTrack.setEnabled(localAudioTrack.enabled())
    // Adding audio here, before any offer, means the first offer already carries an audio
    // m-section; the stream id groups it apart from the video stream ids used below.
    pc.addTrack(localAudioTrack, listOf("lorrolia-voice-audio"))
    VoiceTopicDiag.log(
      "ADV_VOICE_PEER_CREATE",
      "remoteUserId=$remoteUserId remoteClientId=$remoteClientId peerInstanceId=$peerInstanceId " +
        "polite=$polite gen=$generation",
    )
  }

  fun signalingState(): PeerConnection.SignalingState = pc.signalingState()

  val isClosed: Boolean get() = closed.get()

  /** Живое соединение: PC CONNECTED либо ICE CONNECTED/COMPLETED. */
  fun isTransportHealthy(): Boolean {
    // Either condition is enough: a connection still CONNECTING whose ICE is COMPLETED counts as
    // healthy.
    if (closed.get()) return false
    val pcState = pc.connectionState()
    val iceState = pc.iceConnectionState()
    return pcState == PeerConnection.PeerConnectionState.CONNECTED ||
      iceState == PeerConnection.IceConnectionState.CONNECTED ||
      iceState == PeerConnection.IceConnectionState.COMPLETED
  }

  // Раздельные sender-ы для камеры и экрана.
  private var videoSenderId: String? = null
  private var screenSenderId: String? = null

  /**
   * Chooses the field by flag, so camera and screen share one code path.
   */
  private fun senderId(screen: Boolean): String? = if (screen) screenSenderId else videoSenderId
  private fun setSenderId(screen: Boolean, id: String?) {
    if (screen) screenSenderId = id else videoSenderId = id
  }

  /**
   * Finds the transceiver through the stored sender id; a sender whose id() throws counts as no
   * match. Returns null when no id is stored or no transceiver matches.
   */
  private fun transceiverOf(screen: Boolean) =
    senderId(screen)?.let { sid ->
      pc.transceivers.firstOrNull { runCatching { it.sender.id() }.getOrNull() == sid }
    }

  /**
   * Returns true once the track is attached and false when the session is closed or addTrack
   * yields no sender. A setTrack swap keeps the existing m-section.
   */
  fun ensureVideoTrack(track: VideoTrack, screen: Boolean = false): Boolean {
    if (closed.get()) return false
    // Сначала пробуем заменить трек на уже существующем sender-е, иначе addTrack.
    val sender = transceiverOf(screen)?.sender
    if (sender != null) {
      // false for takeOwnership leaves the track under the caller's ownership.
      val ok = runCatching { sender.setTrack(track, false); true }.getOrElse {
        VoiceMediaDiag.log(
          "VIDEO_SENDER_SELECTED",
          "peer=$remoteUserId setTrackFail=${it.message} — recreating sender",
        )
        // Clearing the id makes the code fall through to addTrack, which creates a fresh sender.
        setSenderId(screen, null)
        false
      }
      if (ok) {
        applyContentHint(track, screen)
        VoiceMediaDiag.log(
          "VIDEO_SENDER_SELECTED",
          "peer=$remoteUserId selectedSenderKind=video via=setTrack screen=$screen",
        )
        return true
      }
    }
    // A new sender changes the set of m-sections and usually causes onRenegotiationNeeded to fire.
    val newSender = pc.addTrack(track, listOf(if (screen) "lorrolia-voice-screen" else "lorrolia-voice-video")) ?: return false
    setSenderId(screen, newSender.id())
    applyContentHint(track, screen)
    VoiceMediaDiag.log("VIDEO_SENDER_SELECTED", "peer=$remoteUserId selectedSenderKind=video via=addTrack screen=$screen")
    return true
  }

  /** Снимает трек только с этого видео-sender-а. */
  fun clearVideoTrack(screen: Boolean = false) {
    if (closed.get()) return
    val sender = transceiverOf(screen)?.sender ?: return
    runCatching { sender.setTrack(null, false) }.onFailure {
      VoiceMediaDiag.log("VIDEO_CLEAR", "peer=$remoteUserId setTrackNullFail=${it.message}")
    }
  }

  /** Задаёт maxBitrateBps/maxFramerate первой кодировки видео-sender-а. */
  fun applyScreenEncoding(maxBitrateBps: Int, maxFramerate: Int, onScreenSender: Boolean = true) {
    if (closed.get()) return
    runCatching {
      // A return inside runCatching leaves the whole function, so a missing transceiver, sender or
      // encoding changes nothing.
      val sender = (transceiverOf(onScreenSender) ?: return).sender ?: return
      val p = sender.parameters
      val enc = p.encodings.firstOrNull() ?: return
      // Skips setParameters when nothing changed; a second call with 2500000 and 30 does no native
      // work.
      if (enc.maxBitrateBps == maxBitrateBps && enc.maxFramerate == maxFramerate) return
      enc.maxBitrateBps = maxBitrateBps
      enc.maxFramerate = maxFramerate
      sender.setParameters(p)
    }.onFailure { VoiceMediaDiag.log("VIDEO_ENCODING", "peer=$remoteUserId fail=${it.message}") }
  }

  /**
   * The values are stored even after close; only applying them is skipped.
   */
  fun setRemoteAudio(volume: Double, deafened: Boolean) {
    remoteVolume = volume
    remoteDeafened = deafened
    applyRemoteAudio()
  }

  /**
   * Screen sound only follows the deafen state; volume is applied to the primary track alone.
   */
  private fun applyRemoteAudio() {
    if (closed.get()) return
    // Звук демонстрации экрана — выкл. при deafened.
    runCatching { remoteScreenAudioTrack?.setEnabled(!remoteDeafened) }
    val track = remoteAudioTrack ?: return
    runCatching {
      track.setEnabled(!remoteDeafened)
      track.setVolume(remoteVolume)
    }
  }

  /** Второй аудио-трек = звук стрима; не перезаписывает основной. */
  @Volatile private var remoteScreenAudioTrack: AudioTrack? = null

  /** Проверяет, что аудио-sender несёт локальный трек и направление включает отправку. */
  fun ensureLocalAudioIntact(localAudio: AudioTrack, muted: Boolean) {
    if (closed.get()) return
    var transceiver = pc.transceivers.firstOrNull {
      it.sender.track()?.kind() == "audio" ||
        it.receiver.track()?.kind() == "audio" ||
        it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
    }
    val senderOrNull = transceiver?.sender ?: pc.senders.firstOrNull { it.track()?.kind() == "audio" }
    val audioSender = senderOrNull ?: run {
      VoiceMediaDiag.log("AUDIO_REASSERT", "peer=$remoteUserId audioSender=null")
      return
    }
    // Ids are compared, so the track is replaced only when a different one is attached.
    if (audioSender.track()?.id() != localAudio.id()) {
      runCatching { audioSender.setTrack(localAudio, false) }.onFailure {
        VoiceMediaDiag.log("AUDIO_REASSERT", "peer=$remoteUserId setTrackFail=${it.message}")
      }
    }
    // Muting disables the track instead of removing it, so the sender and m-section remain.
    localAudio.setEnabled(!muted)
    // If the sender came from the fallback search, its transceiver is looked up through the
    // sender.
    if (transceiver == null) transceiver = pc.transceivers.firstOrNull { it.sender == audioSender }
    val audioTransceiver = transceiver ?: return
    val dir = audioTransceiver.direction
    // Only INACTIVE and RECV_ONLY are changed to SEND_RECV; SEND_ONLY is left as it is.
    if (dir == RtpTransceiver.RtpTransceiverDirection.INACTIVE ||
      dir == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
    ) {
      runCatching { audioTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV) }
      VoiceMediaDiag.log("AUDIO_REASSERT", "peer=$remoteUserId directionFixed from=$dir to=SEND_RECV")
    }
  }

  fun logMediaSnapshot(label: String) {
    if (closed.get()) return
    // Passes the sender found by transceiverOf(false), or null when no id is stored or the lookup
    // throws.
    val audioSender = runCatching { transceiverOf(false)?.sender }.getOrNull()
    VoiceMediaDiag.snapshotPeer(label, remoteUserId, pc, audioSender)
  }

  /** Per-peer content-hint: motion для камеры, detail для screen-share. */
  private fun applyContentHint(track: VideoTrack, isScreen: Boolean) {
    // Только логирует выбранный hint.
    VoiceTopicDiag.log("VOICE_VIDEO", "contentHint=${if (isScreen) "detail" else "motion"} trackId=${track.id()} remoteId=$remoteUserId")
  }

  /** Inbound RTP audio от пира (bytes + packets). */
  @Volatile var lastInboundAudioBytes: Long = 0L
  /**
   * Updated by snapshotInboundAudioRtp, before its callback runs.
   */
  @Volatile var lastInboundAudioPackets: Long = 0L

  fun snapshotInboundAudioRtp(onResult: (bytes: Long, packets: Long) -> Unit) {
    // When closed, it reports zeros at once without touching the connection; otherwise the result
    // arrives later on the stats callback.
    if (closed.get()) { onResult(0L, 0L); return }
    pc.getStats { report ->
      var bytes = 0L
      var packets = 0L
      for (stats in report.statsMap.values) {
        val type = stats.type
        // Only local inbound entries count. The maximum across matching entries is
        // kept, not the sum; for example, entries of 1200 and 800 bytes give 1200.
        if (type != "inbound-rtp") continue
        // Uses mediaType when kind is missing; an entry that has neither is skipped.
        val kind = (stats.members["kind"] as? String)
          ?: (stats.members["mediaType"] as? String)
          ?: continue
        if (!kind.equals("audio", ignoreCase = true)) continue
        (stats.members["bytesReceived"] as? Number)?.toLong()?.let { if (it > bytes) bytes = it }
        (stats.members["packetsReceived"] as? Number)?.toLong()?.let { if (it > packets) packets = it }
      }
      // Stored before onResult, so readers of the fields see the same numbers as the callback.
      lastInboundAudioBytes = bytes
      lastInboundAudioPackets = packets
      onResult(bytes, packets)
    }
  }

  /** Mid видео-m-section (камера или экран). */
  fun getLocalVideoMid(screen: Boolean = false): String? =
    runCatching { transceiverOf(screen)?.mid }.getOrNull()

  suspend fun createAndSetLocalOffer(): SessionDescription {
    // The finally block clears the flag on success, on failure and on cancellation alike.
    makingOffer = true
    return try {
      val constraints = videoReceiveConstraints()
      // Возвращаем pc.localDescription, а при его отсутствии — результат createOffer.
      val fromCreate = createOffer(constraints)
      setLocalDescription(fromCreate)
      // Recorded only after the local description is set; a failed offer leaves the previous
      // timestamp in place.
      localOfferAtMs = System.currentTimeMillis()
      pc.localDescription ?: fromCreate
    } finally {
      makingOffer = false
    }
  }

  suspend fun applyRemoteOfferAndAnswer(remote: SessionDescription): SessionDescription {
    // The remote offer has to apply before an answer can be created; if it fails, the exception
    // propagates and no flag changes.
    setRemoteDescription(remote)
    remoteDescriptionSet = true
    val constraints = videoReceiveConstraints()
    val fromCreate = createAnswer(constraints)
    setLocalDescription(fromCreate)
    // Answering a remote offer replaces any pending local offer, so its timestamp is cleared.
    localOfferAtMs = 0L
    lastAnswerAtMs = System.currentTimeMillis()
    return pc.localDescription ?: fromCreate
  }

  @Volatile var lastAnswerAtMs: Long = 0L

  /**
   * If setRemoteDescription fails, remoteDescriptionSet and localOfferAtMs keep their previous
   * values.
   */
  suspend fun applyRemoteAnswer(remote: SessionDescription) {
    isSettingRemoteAnswerPending = true
    try {
      setRemoteDescription(remote)
      remoteDescriptionSet = true
      localOfferAtMs = 0L
    } finally {
      isSettingRemoteAnswerPending = false
    }
  }

  /**
   * Any exception, a native set failure included, is reported as false rather than rethrown.
   */
  suspend fun rollbackIfSupported(): Boolean {
    return try {
      setLocalDescription(SessionDescription(SessionDescription.Type.ROLLBACK, ""))
      true
    } catch (_: Exception) {
      false
    }
  }

  suspend fun addRemoteIce(candidateJson: String?) {
    // A null or blank input becomes a candidate with an empty mid, index -1 and empty SDP; errors
    // from adding it are swallowed.
    if (candidateJson.isNullOrBlank()) {
      runCatching { pc.addIceCandidate(IceCandidate("", -1, "")) }
      return
    }
    // Text that cannot be parsed is dropped without any notice.
    val candidate = parseIceCandidate(candidateJson) ?: return
    pc.addIceCandidate(candidate)
  }

  fun close() {
    // compareAndSet lets only the first call do the work; later calls return at once.
    if (!closed.compareAndSet(false, true)) return
    hasRemoteAudioTrack = false
    videoSenderId = null
    screenSenderId = null
    remoteAudioTrack = null
    VoiceTopicDiag.log(
      "ADV_VOICE_PEER_CLOSE",
      "peerInstanceId=$peerInstanceId remoteUserId=$remoteUserId remoteClientId=$remoteClientId",
    )
    // Closing happens right away; dispose waits 500 ms on its own thread so that work still in
    // flight on the connection can finish first.
    runCatching { pc.close() }
    val thread =
      Thread(
        {
          runCatching { Thread.sleep(DISPOSE_DELAY_MS) }
          runCatching { pc.dispose() }
        },
        "VoicePeerDispose",
      )
    // A daemon thread does not keep the process alive during the delay.
    thread.isDaemon = true
    thread.start()
    // Reported even if no remote audio track ever arrived.
    onRemoteAudio(false)
  }

  /**
   * Both keys ask to receive audio and video, even when no local video sender exists.
   */
  private fun videoReceiveConstraints(): MediaConstraints =
    MediaConstraints().apply {
      mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
      mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
    }

  /**
   * Only the create callbacks resume the coroutine; a null description becomes an exception. If
   * the coroutine was cancelled first, a later resume is ignored.
   */
  private suspend fun createOffer(constraints: MediaConstraints): SessionDescription =
    suspendCancellableCoroutine { cont ->
      pc.createOffer(object : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription?) {
          if (desc != null) cont.resume(desc) else cont.resumeWithException(IllegalStateException("null offer"))
        }
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) = cont.resumeWithException(IllegalStateException(error ?: "createOffer failed"))
        override fun onSetFailure(error: String?) = Unit
      }, constraints)
    }

  private suspend fun createAnswer(constraints: MediaConstraints): SessionDescription =
    suspendCancellableCoroutine { cont ->
      pc.createAnswer(object : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription?) {
          if (desc != null) cont.resume(desc) else cont.resumeWithException(IllegalStateException("null answer"))
        }
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) = cont.resumeWithException(IllegalStateException(error ?: "createAnswer failed"))
        override fun onSetFailure(error: String?) = Unit
      }, constraints)
    }

  /**
   * Waits for onSetSuccess, and onSetFailure becomes an IllegalStateException carrying the native
   * message; the rollback and both negotiation paths depend on this.
   */
  private suspend fun setLocalDescription(desc: SessionDescription) {
    suspendCancellableCoroutine<Unit> { cont ->
      pc.setLocalDescription(object : SdpObserver {
        override fun onSetSuccess() = cont.resume(Unit)
        override fun onCreateSuccess(desc: SessionDescription?) = Unit
        override fun onCreateFailure(error: String?) = Unit
        override fun onSetFailure(error: String?) =
          cont.resumeWithException(IllegalStateException(error ?: "setLocalDescription failed"))
      }, desc)
    }
  }

  /**
   * Same bridging as setLocalDescription; callers change their flags only after this returns
   * normally.
   */
  private suspend fun setRemoteDescription(desc: SessionDescription) {
    suspendCancellableCoroutine<Unit> { cont ->
      pc.setRemoteDescription(object : SdpObserver {
        override fun onSetSuccess() = cont.resume(Unit)
        override fun onCreateSuccess(desc: SessionDescription?) = Unit
        override fun onCreateFailure(error: String?) = Unit
        override fun onSetFailure(error: String?) =
          cont.resumeWithException(IllegalStateException(error ?: "setRemoteDescription failed"))
      }, desc)
    }
  }

}
