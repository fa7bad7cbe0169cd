/*
 * Runs one press-and-hold voice-recording gesture. Without permission, it requests permission and
 * consumes the rest of the press. With permission, it starts recording, passes each move's offset
 * from the down point to VoiceHoldGestureTracker, and turns the tracker's effects into lock,
 * cancel-hint, cancel and release callbacks. Callbacks arrive as State, so the newest lambda is
 * read at each call. Releasing, losing the pointer or coroutine cancellation ends the loop.
 */
package ru.lorrolia.app.feature.dm.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import java.util.concurrent.CancellationException
import ru.lorrolia.app.feature.dm.VoiceHoldGestureTracker

/**
 * Follows one press-and-hold gesture for voice recording. The movement and release rules
 * live in [VoiceHoldGestureTracker]; this only forwards its effects to the callbacks.
 */
internal suspend fun AwaitPointerEventScope.awaitVoiceHoldGesture(
    latestPermissionGranted: State<() -> Boolean>,
    latestRequestPermission: State<() -> Unit>,
    cancelThresholdPx: Float,
    lockThresholdPx: Float,
    latestStart: State<() -> Unit>,
    latestCancel: State<() -> Unit>,
    latestLock: State<() -> Unit>,
    latestCancelHint: State<(Boolean) -> Unit>,
    latestRelease: State<() -> Unit>,
) {
    // requireUnconsumed = false lets the gesture start even when another handler already consumed
    // the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    if (!latestPermissionGranted.value()) {
        latestRequestPermission.value()
        // Swallow the rest of this press so it doesn't start recording later.
        while (true) {
            val event = awaitPointerEvent()
            val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!pointer.pressed) break
        }
        return
    }

    // Each press gets a fresh tracker, and it accepts the start before the start callback runs.
    val tracker = VoiceHoldGestureTracker(cancelThresholdPx, lockThresholdPx)
    tracker.onStartAccepted()
    latestStart.value()
    // This flag follows the tracker's Lock effect, so a pointer that disappears after locking does
    // not cancel the recording.
    var locked = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            val pointer = event.changes.firstOrNull { it.id == down.id }
            if (pointer == null) {
                if (!locked) latestCancel.value()
                return
            }
            // Offsets are measured from the first down position, not from the previous event. For
            // example, down at y 500 and the pointer at y 380 gives dy = -120.
            val dx = pointer.position.x - down.position.x
            val dy = pointer.position.y - down.position.y
            when (tracker.onMove(dx, dy)) {
                VoiceHoldGestureTracker.MoveEffect.Lock -> {
                    locked = true
                    latestLock.value()
                    latestCancelHint.value(false)
                }
                VoiceHoldGestureTracker.MoveEffect.CancelArmed -> {
                    latestCancelHint.value(true)
                }
                VoiceHoldGestureTracker.MoveEffect.CancelDisarmed -> {
                    latestCancelHint.value(false)
                }
                VoiceHoldGestureTracker.MoveEffect.None -> Unit
            }
            // The move is processed before the up check, so crossing a threshold on the release
            // event itself still counts.
            if (!pointer.pressed) {
                when (tracker.onPointerUp()) {
                    VoiceHoldGestureTracker.UpAction.Cancel -> latestCancel.value()
                    VoiceHoldGestureTracker.UpAction.Finish -> latestRelease.value()
                    VoiceHoldGestureTracker.UpAction.IgnoreAfterLock,
                    VoiceHoldGestureTracker.UpAction.Ignore,
                    -> Unit
                }
                return
            }
            // After locking, further moves and the release reach neither the tracker nor any
            // callback.
            if (locked) {
                // Once locked, just wait for the finger to leave.
                while (true) {
                    val lockEvent = awaitPointerEvent()
                    val lockPointer = lockEvent.changes.firstOrNull { it.id == down.id } ?: break
                    if (!lockPointer.pressed) return
                }
                return
            }
        }
    } catch (e: CancellationException) {
        // On coroutine cancellation, the tracker decides whether cancel fires. The exception is
        // then rethrown so that cancellation still propagates.
        if (tracker.onSystemCancel() == VoiceHoldGestureTracker.UpAction.Cancel) {
            latestCancel.value()
        }
        throw e
    }
}
