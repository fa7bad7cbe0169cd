package ru.lorrolia.app.feature.advanced.voice

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import ru.lorrolia.app.data.realtime.VoiceJoinAckResult

/** Resumes the join continuation only if it is still active (cancellation-safe ack). */
internal class JoinServerAckHandler(
    private val cont: CancellableContinuation<VoiceJoinAckResult>,
) : (VoiceJoinAckResult) -> Unit {
    override fun invoke(ack: VoiceJoinAckResult) {
        // isActive is false once resumed or cancelled, so late or duplicate acks are dropped
        // instead of resuming twice.
        if (cont.isActive) cont.resume(ack)
    }
}
