/*
 * Bridges a WebRTC stats callback to a suspended coroutine. The report resumes the continuation
 * only while it is active, so a cancelled or already-resumed wait is left untouched.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

internal class AwaitPcStatsCallback(continuation: CancellableContinuation<RTCStatsReport>) :
    RTCStatsCollectorCallback {
    private val cont = continuation

    override fun onStatsDelivered(report: RTCStatsReport) {
        if (cont.isActive) {
            cont.resume(report)
        }
    }
}
