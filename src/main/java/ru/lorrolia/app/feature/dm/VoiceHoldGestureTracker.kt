/*
 * Turns a hold-to-record gesture's drag offsets into one-shot effects and release decisions. Every
 * method ignores input until onStartAccepted resets the flags. Once a lock latches, moves,
 * pointer-up and system cancel are all ignored, so the locked recording must be ended elsewhere.
 */
package ru.lorrolia.app.feature.dm

class VoiceHoldGestureTracker(
    private val cancelThresholdPx: Float,
    private val lockThresholdPx: Float,
) {
    var locked: Boolean = false
        private set

    var cancelArmed: Boolean = false
        private set

    private var lockEmitted: Boolean = false
    private var started: Boolean = false

    fun onStartAccepted() {
        started = true
        locked = false
        cancelArmed = false
        lockEmitted = false
    }

    // Dragging left past the cancel threshold arms cancel; dragging up past the lock threshold locks.
    fun onMove(dx: Float, dy: Float): MoveEffect {
        if (!started || locked) return MoveEffect.None
        // Only changes are reported: with cancelThresholdPx 100, dx -120 arms cancel once, a later
        // dx -80 disarms it.
        val wantCancel = dx <= -cancelThresholdPx
        val cancelChanged = wantCancel != cancelArmed
        cancelArmed = wantCancel

        // Lock wins over cancel within the same move and clears any armed cancel.
        if (dy <= -lockThresholdPx) {
            locked = true
            cancelArmed = false
            // lockEmitted keeps Lock to at most one emission per gesture.
            val emit = !lockEmitted
            lockEmitted = true
            return if (emit) MoveEffect.Lock else MoveEffect.None
        }

        if (cancelChanged && wantCancel) return MoveEffect.CancelArmed
        if (cancelChanged && !wantCancel) return MoveEffect.CancelDisarmed
        return MoveEffect.None
    }

    fun onPointerUp(): UpAction {
        if (!started) return UpAction.Ignore
        if (locked) return UpAction.IgnoreAfterLock
        return if (cancelArmed) UpAction.Cancel else UpAction.Finish
    }

    fun onSystemCancel(): UpAction {
        if (!started) return UpAction.Ignore
        if (locked) return UpAction.IgnoreAfterLock
        return UpAction.Cancel
    }

    sealed interface MoveEffect {
        data object None : MoveEffect
        data object CancelArmed : MoveEffect
        data object CancelDisarmed : MoveEffect
        data object Lock : MoveEffect
    }

    sealed interface UpAction {
        data object Ignore : UpAction
        data object IgnoreAfterLock : UpAction
        data object Finish : UpAction
        data object Cancel : UpAction
    }
}
