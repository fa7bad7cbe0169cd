package ru.lorrolia.app.feature.groupchat.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import java.util.concurrent.CancellationException
import ru.lorrolia.app.feature.dm.VoiceHoldGestureTracker

/**
 * Жест long-press mic для группы: только наблюдает за указателем (observe → tracker → ветки
 * действий) и не потребляет pointer-события.
 *
 * Пороги hold/cancel/lock берутся из общего UI-агностичного [VoiceHoldGestureTracker] (DM).
 * Сначала идёт фаза hold, после lock — отдельная фаза locked, которая лишь ждёт, пока палец
 * отпустят.
 */
internal suspend fun AwaitPointerEventScope.groupVoiceHoldGesture(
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
    // Accept the down even if another handler already consumed it, since this gesture only
    // observes and never consumes.
    val down = awaitFirstDown(requireUnconsumed = false)

    // Without permission only request it; recording is not started.
    if (!latestPermissionGranted.value()) {
        latestRequestPermission.value()
        // Wait out the rest of this gesture until the finger lifts.
        do {
            // Nothing is tracked here: the loop ends once the pointer lifts or drops out of the
            // event.
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
        } while (change != null && change.pressed)
        return
    }

    val tracker = VoiceHoldGestureTracker(cancelThresholdPx = cancelThresholdPx, lockThresholdPx = lockThresholdPx)
    tracker.onStartAccepted()
    // Each callback is read from its State at call time, so the latest lambda is invoked.
    latestStart.value()

    var locked = false
    try {
        // Две взаимоисключающие фазы: hold, затем отдельная фаза locked.
        while (!locked) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null) {
                // Указатель исчез без up — снимаем запись.
                latestCancel.value()
                return
            }
            // Offsets are measured from the original down point, not the previous event; down at
            // x=100 and now x=40 gives dx=-60.
            val dx = change.position.x - down.position.x
            val dy = change.position.y - down.position.y
            // Movement is evaluated before the up check, so the final position on the up event can
            // still lock or arm cancel.
            when (tracker.onMove(dx, dy)) {
                VoiceHoldGestureTracker.MoveEffect.Lock -> {
                    latestLock.value()
                    // Clear an armed cancel hint so it does not stay visible while locked.
                    latestCancelHint.value(false)
                    locked = true
                }

                VoiceHoldGestureTracker.MoveEffect.CancelArmed -> {
                    latestCancelHint.value(true)
                }

                VoiceHoldGestureTracker.MoveEffect.CancelDisarmed -> {
                    latestCancelHint.value(false)
                }

                VoiceHoldGestureTracker.MoveEffect.None -> {
                    Unit
                }
            }
            // Проверяем up (`change.pressed == false`), но НЕ потребляем событие; что делать
            // дальше, решает [VoiceHoldGestureTracker.onPointerUp].
            if (!change.pressed) {
                when (tracker.onPointerUp()) {
                    VoiceHoldGestureTracker.UpAction.Finish -> {
                        latestRelease.value()
                        return
                    }

                    VoiceHoldGestureTracker.UpAction.Cancel -> {
                        latestCancel.value()
                        return
                    }

                    // Ничего не вызываем: запись не завершается и не отменяется.
                    VoiceHoldGestureTracker.UpAction.IgnoreAfterLock,
                    VoiceHoldGestureTracker.UpAction.Ignore,
                    -> {
                        return
                    }
                }
            }
        }

        // Locked: запись продолжается, жест лишь ждёт, пока палец отпустят.
        do {
            // Movement is ignored here, and lifting the finger calls nothing, so recording keeps
            // running.
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
        } while (change != null && change.pressed)
    } catch (cancellation: CancellationException) {
        // Отмена корутины: если [VoiceHoldGestureTracker.onSystemCancel] вернул
        // [VoiceHoldGestureTracker.UpAction.Cancel], снимаем запись через `latestCancel`,
        // затем пробрасываем исключение дальше.
        if (tracker.onSystemCancel() == VoiceHoldGestureTracker.UpAction.Cancel) {
            latestCancel.value()
        }
        throw cancellation
    }
}
