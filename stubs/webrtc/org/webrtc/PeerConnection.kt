// Stand-in for the org.webrtc library (io.getstream:stream-webrtc-android), whose native library is Android-only
// and does not load on this JVM; the camera, microphone and MediaProjection are devices it lacks as well. Only the
// members the app calls. Signalling is real: offers and answers are SDP texts made here from the transceivers,
// setLocal/RemoteDescription drive the signalling state, gathering yields a host candidate on 127.0.0.1, and once
// both descriptions are set the connection reports CONNECTED. No media flows. Callbacks run on the factory's
// signalling thread, as in the library.
package org.webrtc

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger

class IceCandidate(
    @JvmField val sdpMid: String?,
    @JvmField val sdpMLineIndex: Int,
    @JvmField val sdp: String,
) {
    override fun toString(): String = "$sdpMid:$sdpMLineIndex:$sdp"
}

class SessionDescription(
    @JvmField val type: Type,
    @JvmField val description: String,
) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm(): String = name.lowercase()

        companion object {
            @JvmStatic
            fun fromCanonicalForm(canonical: String): Type = valueOf(canonical.uppercase())
        }
    }
}

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField val mandatory: MutableList<KeyValuePair> = mutableListOf()
    @JvmField val optional: MutableList<KeyValuePair> = mutableListOf()

    internal fun flag(key: String): Boolean =
        (mandatory + optional).any { it.key == key && it.value.equals("true", ignoreCase = true) }
}

class MediaStream internal constructor(internal val id: String)

class DataChannel private constructor()

class RtpParameters internal constructor(@JvmField val encodings: List<Encoding>) {
    class Encoding internal constructor() {
        @JvmField var active: Boolean = true
        @JvmField var maxBitrateBps: Int? = null
        @JvmField var minBitrateBps: Int? = null
        @JvmField var maxFramerate: Int? = null
        @JvmField var scaleResolutionDownBy: Double? = null
        @JvmField var networkPriority: Int = 1
    }

    @JvmField var degradationPreference: String? = null
}

class RtpSender internal constructor(private val id: String, @Volatile private var track: MediaStreamTrack?) {
    @Volatile private var params = RtpParameters(listOf(RtpParameters.Encoding()))

    fun id(): String = id

    fun track(): MediaStreamTrack? = track

    fun setTrack(track: MediaStreamTrack?, takeOwnership: Boolean): Boolean {
        // takeOwnership is ignored here. In the library it makes the sender dispose the track
        // along with itself.
        this.track = track
        return true
    }

    val parameters: RtpParameters get() = params

    /**
     * Every parameter set is accepted and kept as given. The library checks the new parameters and
     * returns false for ones it rejects.
     */
    fun setParameters(parameters: RtpParameters): Boolean {
        params = parameters
        return true
    }
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver internal constructor(
    val mediaType: MediaStreamTrack.MediaType,
    val sender: RtpSender,
    val receiver: RtpReceiver,
    @Volatile internal var dir: RtpTransceiverDirection,
    internal val fromAddTrack: Boolean,
) {
    enum class RtpTransceiverDirection(internal val sdp: String) {
        SEND_RECV("sendrecv"), SEND_ONLY("sendonly"), RECV_ONLY("recvonly"), INACTIVE("inactive");

        internal val sends get() = this == SEND_RECV || this == SEND_ONLY
        internal val receives get() = this == SEND_RECV || this == RECV_ONLY

        internal companion object {
            fun of(sends: Boolean, receives: Boolean) = when {
                sends && receives -> SEND_RECV
                sends -> SEND_ONLY
                receives -> RECV_ONLY
                else -> INACTIVE
            }

            fun fromSdp(attr: String?) = entries.firstOrNull { it.sdp == attr } ?: SEND_RECV
        }
    }

    val direction: RtpTransceiverDirection get() = dir

    @Volatile var mid: String? = null
        internal set
    @Volatile var currentDirection: RtpTransceiverDirection? = null
        internal set

    /** The direction last put in a local description; a change from it needs negotiation. */
    internal var offeredDirection: RtpTransceiverDirection? = null
    internal var remoteTrackAnnounced = false
    internal var streamIds: List<String> = emptyList()
    internal val kind get() = if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) "audio" else "video"

    internal var onDirectionSet: (() -> Unit)? = null

    fun setDirection(newDirection: RtpTransceiverDirection): Boolean {
        dir = newDirection
        onDirectionSet?.invoke()
        return true
    }
}

class PeerConnection internal constructor(
    private val signalling: ExecutorService,
    private val observer: Observer,
) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class IceServer private constructor(
        @JvmField val urls: List<String>,
        @JvmField val username: String,
        @JvmField val password: String,
    ) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String): Builder = apply { this.username = username }
            fun setPassword(password: String): Builder = apply { this.password = password }
            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(urls: List<String>): Builder = Builder(urls.toList())
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var continualGatheringPolicy: ContinualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState?)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dc: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
        fun onConnectionChange(newState: PeerConnectionState?) {}
    }

    private val tag = ids.incrementAndGet()
    private val sessionId = (System.nanoTime() and 0x7fffffffffffL).toString()
    private var sdpVersion = 1
    private val ufrag = "sb${tag}u"
    private val icePwd = "standinpassword$tag".padEnd(24, 'x')
    private val fingerprint = (0 until 32).joinToString(":") { "%02X".format((tag * 37 + it * 11) and 0xff) }
    private var nextMid = 0

    @Volatile private var signaling = SignalingState.STABLE
    @Volatile private var iceState = IceConnectionState.NEW
    @Volatile private var pcState = PeerConnectionState.NEW
    @Volatile private var gathering = IceGatheringState.NEW
    @Volatile private var closed = false
    private val transceiverList = java.util.concurrent.CopyOnWriteArrayList<RtpTransceiver>()
    private val remoteCandidates = mutableListOf<IceCandidate>()

    @Volatile var localDescription: SessionDescription? = null
        private set
    @Volatile var remoteDescription: SessionDescription? = null
        private set

    val transceivers: List<RtpTransceiver> get() = transceiverList.toList()
    val senders: List<RtpSender> get() = transceiverList.map { it.sender }

    fun signalingState(): SignalingState = signaling
    fun iceConnectionState(): IceConnectionState = iceState
    fun connectionState(): PeerConnectionState = pcState

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender? {
        if (closed) return null
        val t = newTransceiver(track.mediaType(), track, RtpTransceiver.RtpTransceiverDirection.SEND_RECV, fromAddTrack = true)
        t.streamIds = streamIds.toList()
        signalling.execute { checkNegotiationNeeded() }
        return t.sender
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        signalling.execute {
            if (closed) return@execute observer.onCreateFailure("PeerConnection is closed")
            for ((kind, key) in listOf(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO to "OfferToReceiveAudio",
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO to "OfferToReceiveVideo")) {
                if (constraints.flag(key) && transceiverList.none { it.mediaType == kind }) {
                    newTransceiver(kind, null, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, fromAddTrack = false)
                }
            }
            for (t in transceiverList.filter { it.mid == null }) {
                while (transceiverList.any { it.mid == nextMid.toString() }) nextMid++
                t.mid = (nextMid++).toString()
            }
            val sections = transceiverList.map { it to it.direction }
            observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(sections, "actpass")))
        }
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        signalling.execute {
            val remote = remoteDescription
            if (closed || remote == null || signaling != SignalingState.HAVE_REMOTE_OFFER) {
                return@execute observer.onCreateFailure("createAnswer called in wrong state: $signaling")
            }
            val sections = parseSections(remote.description).mapNotNull { section ->
                val t = transceiverList.firstOrNull { it.mid == section.mid } ?: return@mapNotNull null
                t to RtpTransceiver.RtpTransceiverDirection.of(
                    t.direction.sends && section.direction.receives,
                    t.direction.receives && section.direction.sends,
                )
            }
            observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(sections, "active")))
        }
    }

    fun setLocalDescription(observer: SdpObserver, desc: SessionDescription) {
        signalling.execute {
            if (closed) return@execute observer.onSetFailure("PeerConnection is closed")
            when (desc.type) {
                SessionDescription.Type.ROLLBACK -> {
                    if (signaling != SignalingState.HAVE_LOCAL_OFFER) {
                        return@execute observer.onSetFailure("Called in wrong state: $signaling")
                    }
                    localDescription = null
                    transceiverList.removeAll { !it.fromAddTrack && it.currentDirection == null }
                    transceiverList.filter { it.currentDirection == null }.forEach { it.mid = null; it.offeredDirection = null }
                    setSignaling(SignalingState.STABLE)
                    observer.onSetSuccess()
                    checkNegotiationNeeded()
                }
                SessionDescription.Type.OFFER -> {
                    if (signaling != SignalingState.STABLE && signaling != SignalingState.HAVE_LOCAL_OFFER) {
                        return@execute observer.onSetFailure("Called in wrong state: $signaling")
                    }
                    localDescription = desc
                    markOffered(desc)
                    setSignaling(SignalingState.HAVE_LOCAL_OFFER)
                    observer.onSetSuccess()
                    gather()
                }
                else -> {
                    if (signaling != SignalingState.HAVE_REMOTE_OFFER) {
                        return@execute observer.onSetFailure("Called in wrong state: $signaling")
                    }
                    localDescription = desc
                    markOffered(desc)
                    negotiated(desc)
                    setSignaling(SignalingState.STABLE)
                    observer.onSetSuccess()
                    gather()
                    connectIfReady()
                    checkNegotiationNeeded()
                }
            }
        }
    }

    fun setRemoteDescription(observer: SdpObserver, desc: SessionDescription) {
        signalling.execute {
            if (closed) return@execute observer.onSetFailure("PeerConnection is closed")
            val sections = parseSections(desc.description)
            if (desc.type == SessionDescription.Type.OFFER) {
                if (signaling != SignalingState.STABLE && signaling != SignalingState.HAVE_REMOTE_OFFER) {
                    return@execute observer.onSetFailure("Called in wrong state: $signaling")
                }
                for (section in sections) {
                    if (transceiverList.any { it.mid == section.mid }) continue
                    val kind = section.mediaType ?: continue
                    val t = transceiverList.firstOrNull { it.mid == null && it.fromAddTrack && it.mediaType == kind }
                        ?: newTransceiver(kind, null, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, fromAddTrack = false)
                    t.mid = section.mid
                }
                remoteDescription = desc
                setSignaling(SignalingState.HAVE_REMOTE_OFFER)
                observer.onSetSuccess()
                announceRemoteTracks(sections)
            } else if (desc.type == SessionDescription.Type.ANSWER) {
                if (signaling != SignalingState.HAVE_LOCAL_OFFER) {
                    return@execute observer.onSetFailure("Called in wrong state: $signaling")
                }
                remoteDescription = desc
                localDescription?.let { negotiated(it) }
                setSignaling(SignalingState.STABLE)
                observer.onSetSuccess()
                announceRemoteTracks(sections)
                connectIfReady()
                checkNegotiationNeeded()
            } else {
                // A remote PRANSWER fails here, while the library accepts one after a local offer
                // and moves to HAVE_REMOTE_PRANSWER.
                observer.onSetFailure("Unsupported remote description type ${desc.type}")
            }
        }
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed || remoteDescription == null) return false
        synchronized(remoteCandidates) { remoteCandidates += candidate }
        return true
    }

    fun getStats(callback: RTCStatsCollectorCallback) {
        // The report is always empty. The library fills it with statistics for the connection's
        // transports, candidates and streams.
        signalling.execute { callback.onStatsDelivered(RTCStatsReport(System.nanoTime() / 1000, emptyMap())) }
    }

    fun close() {
        if (closed) return
        closed = true
        signaling = SignalingState.CLOSED
        iceState = IceConnectionState.CLOSED
        pcState = PeerConnectionState.CLOSED
    }

    fun dispose() {
        close()
        transceiverList.clear()
    }

    // ─── inner workings

    private fun newTransceiver(
        kind: MediaStreamTrack.MediaType,
        track: MediaStreamTrack?,
        direction: RtpTransceiver.RtpTransceiverDirection,
        fromAddTrack: Boolean,
    ): RtpTransceiver {
        val n = ids.incrementAndGet()
        val remoteTrack: MediaStreamTrack =
            if (kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) AudioTrack("remote-audio-$n") else VideoTrack("remote-video-$n")
        val t = RtpTransceiver(kind, RtpSender("sender-$n", track), RtpReceiver(remoteTrack), direction, fromAddTrack)
        t.onDirectionSet = { signalling.execute { checkNegotiationNeeded() } }
        transceiverList += t
        return t
    }

    private fun sdp(sections: List<Pair<RtpTransceiver, RtpTransceiver.RtpTransceiverDirection>>, setup: String): String {
        val streams = sections.flatMap { it.first.streamIds }.distinct()
        val b = StringBuilder()
        b.append("v=0\r\n")
        b.append("o=- $sessionId ${sdpVersion++} IN IP4 127.0.0.1\r\n")
        b.append("s=-\r\nt=0 0\r\n")
        b.append("a=group:BUNDLE ${sections.joinToString(" ") { it.first.mid.orEmpty() }}\r\n")
        b.append("a=msid-semantic: WMS ${streams.joinToString(" ")}\r\n")
        for ((t, dir) in sections) {
            val audio = t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
            b.append("m=${t.kind} 9 UDP/TLS/RTP/SAVPF ${if (audio) 111 else 96}\r\n")
            b.append("c=IN IP4 0.0.0.0\r\n")
            b.append("a=ice-ufrag:$ufrag\r\na=ice-pwd:$icePwd\r\na=ice-options:trickle\r\n")
            b.append("a=fingerprint:sha-256 $fingerprint\r\n")
            b.append("a=setup:$setup\r\n")
            b.append("a=mid:${t.mid}\r\n")
            b.append("a=${dir.sdp}\r\n")
            val track = t.sender.track()
            if (dir.sends && track != null) {
                for (stream in t.streamIds.ifEmpty { listOf("-") }) b.append("a=msid:$stream ${track.id()}\r\n")
            }
            b.append("a=rtcp-mux\r\n")
            b.append(if (audio) "a=rtpmap:111 opus/48000/2\r\n" else "a=rtpmap:96 VP8/90000\r\n")
        }
        return b.toString()
    }

    private class Section(val kind: String, val mid: String?, val direction: RtpTransceiver.RtpTransceiverDirection, val msid: String?) {
        val mediaType get() = when (kind) {
            "audio" -> MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
            "video" -> MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            else -> null
        }
    }

    private fun parseSections(sdp: String): List<Section> {
        val out = mutableListOf<Section>()
        var kind: String? = null
        var mid: String? = null
        var dir: String? = null
        var msid: String? = null
        fun flush() {
            kind?.let { out += Section(it, mid ?: out.size.toString(), RtpTransceiver.RtpTransceiverDirection.fromSdp(dir), msid) }
        }
        for (line in sdp.lineSequence().map { it.trim() }) {
            when {
                line.startsWith("m=") -> {
                    flush()
                    kind = line.removePrefix("m=").substringBefore(' ')
                    mid = null; dir = null; msid = null
                }
                kind == null -> Unit
                line.startsWith("a=mid:") -> mid = line.removePrefix("a=mid:")
                line.startsWith("a=msid:") -> msid = line.removePrefix("a=msid:")
                line in setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive") -> dir = line.removePrefix("a=")
            }
        }
        flush()
        return out
    }

    private fun markOffered(desc: SessionDescription) {
        val sections = parseSections(desc.description)
        for (t in transceiverList) {
            if (sections.any { it.mid == t.mid }) t.offeredDirection = t.direction
        }
    }

    /** The local description's directions become the current ones once the exchange completes. */
    private fun negotiated(local: SessionDescription) {
        for (section in parseSections(local.description)) {
            transceiverList.firstOrNull { it.mid == section.mid }?.currentDirection = section.direction
        }
    }

    private fun announceRemoteTracks(sections: List<Section>) {
        for (section in sections) {
            if (!section.direction.sends || section.msid == null) continue
            val t = transceiverList.firstOrNull { it.mid == section.mid } ?: continue
            if (t.remoteTrackAnnounced) continue
            t.remoteTrackAnnounced = true
            if (!closed) observer.onAddTrack(t.receiver, arrayOf(MediaStream(section.msid.substringBefore(' '))))
        }
    }

    private fun setSignaling(state: SignalingState) {
        if (signaling == state) return
        signaling = state
        if (!closed) observer.onSignalingChange(state)
    }

    private fun gather() {
        // Candidates are gathered once per connection, whatever the continualGatheringPolicy in
        // RTCConfiguration. With GATHER_CONTINUALLY the library keeps gathering as networks
        // change.
        if (gathering != IceGatheringState.NEW || closed) return
        gathering = IceGatheringState.GATHERING
        observer.onIceGatheringChange(gathering)
        val mid = transceiverList.firstOrNull { it.mid != null }?.mid ?: "0"
        val port = 50000 + tag % 10000
        observer.onIceCandidate(
            IceCandidate(mid, 0, "candidate:${tag}1 1 udp 2122260223 127.0.0.1 $port typ host generation 0 ufrag $ufrag network-id 1"),
        )
        gathering = IceGatheringState.COMPLETE
        observer.onIceGatheringChange(gathering)
    }

    /**
     * The connection reports CONNECTED without using any remote candidate. addIceCandidate only
     * stores candidates, whereas the library needs a working candidate pair before it reports
     * CONNECTED.
     */
    private fun connectIfReady() {
        if (closed || localDescription == null || remoteDescription == null) return
        if (pcState == PeerConnectionState.CONNECTED) return
        iceState = IceConnectionState.CHECKING
        observer.onIceConnectionChange(iceState)
        pcState = PeerConnectionState.CONNECTING
        observer.onConnectionChange(pcState)
        iceState = IceConnectionState.CONNECTED
        observer.onIceConnectionChange(iceState)
        pcState = PeerConnectionState.CONNECTED
        observer.onConnectionChange(pcState)
    }

    private fun checkNegotiationNeeded() {
        if (closed || signaling != SignalingState.STABLE) return
        if (transceiverList.any { it.mid == null || it.offeredDirection != it.direction }) {
            observer.onRenegotiationNeeded()
        }
    }

    private companion object {
        val ids = AtomicInteger()
    }
}
