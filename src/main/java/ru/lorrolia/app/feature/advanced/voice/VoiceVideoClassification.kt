/*
 * Decides which remote video track is the camera and which is the screen share, using mids and
 * on/off flags with no WebRTC types. Media-state events merge field by field onto the known state,
 * while roster flags overwrite only the two booleans. `assign` and `classify` then read the merged
 * result. In `classify`, a mid match takes precedence over the flags.
 */
package ru.lorrolia.app.feature.advanced.voice

import ru.lorrolia.app.data.realtime.VoiceMediaStateEvent

/** Классификация удалённых видеотреков по mid — чистая логика без WebRTC. */
internal object VoiceVideoClassification {
    /**
     * Null fields in the event keep the existing value, so a partial event never clears a mid or
     * flag.
     */
    fun mergeMediaState(existing: RemoteMediaState, event: VoiceMediaStateEvent): RemoteMediaState =
        RemoteMediaState(
            webcamOn = event.webcamOn ?: existing.webcamOn,
            screenSharing = event.screenSharing ?: existing.screenSharing,
            webcamMid = event.webcamMid ?: existing.webcamMid,
            screenMid = event.screenMid ?: existing.screenMid
        )

    /** Состояние по флагам участника, без mid. */
    fun fromParticipant(
        webcamOn: Boolean,
        screenSharing: Boolean
    ): RemoteMediaState = RemoteMediaState(
        webcamOn = webcamOn,
        screenSharing = screenSharing
    )

    fun mergeRosterFlags(
        existing: RemoteMediaState?,
        webcamOn: Boolean,
        screenSharing: Boolean
    ): RemoteMediaState =
        (existing ?: RemoteMediaState()).copy(
            webcamOn = webcamOn,
            screenSharing = screenSharing
        )

    /**
     * Распределяет треки (в порядке добавления) по слотам камеры и демонстрации экрана.
     * Возвращает пару (webcam, screen).
     */
    fun <T> assign(
        tracks: List<Pair<String?, T>>,
        state: RemoteMediaState
    ): Pair<T?, T?> {
        // lastOrNull picks the most recently added track when several share a mid.
        var screen: Pair<String?, T>? = state.screenMid
            ?.takeIf { it.isNotBlank() }
            ?.let { mid -> tracks.lastOrNull { it.first == mid } }
        var webcam: Pair<String?, T>? = state.webcamMid
            ?.takeIf { it.isNotBlank() }
            ?.let { mid -> tracks.lastOrNull { it.first == mid } }
        // Identity comparison excludes exactly the pairs already taken, even if another pair has
        // equal contents.
        val remaining = tracks
            .filter { track -> track !== webcam && track !== screen }
        if (state.screenSharing && state.webcamOn) {
            // With both flags on and no mid match, the newest track becomes the screen and the
            // oldest becomes the webcam, but the webcam is set only when at least two tracks
            // remain. Example: [a, b, c] gives webcam a and screen c.
            if (webcam == null && screen == null) {
                screen = remaining.lastOrNull()
                webcam = remaining.getOrNull(0)?.takeIf { remaining.size > 1 }
            } else if (screen == null) {
                screen = remaining.lastOrNull()
            } else if (webcam == null) {
                webcam = remaining.lastOrNull()
            }
        } else if (state.screenSharing) {
            if (screen == null) screen = remaining.lastOrNull()
        } else {
            if (webcam == null) webcam = remaining.lastOrNull()
        }
        return webcam?.second to screen?.second
    }

    fun classify(
        receiverMid: String?,
        state: RemoteMediaState
    ): VoiceVideoKind {
        if (!receiverMid.isNullOrBlank()) {
            if (!state.screenMid.isNullOrBlank() && receiverMid == state.screenMid) {
                return VoiceVideoKind.SCREEN
            }
            if (!state.webcamMid.isNullOrBlank() && receiverMid == state.webcamMid) {
                return VoiceVideoKind.WEBCAM
            }
        }
        // Without a mid match, a single active flag decides. With both flags or neither on, SCREEN
        // wins when sharing, and WEBCAM is the final default.
        if (state.screenSharing && !state.webcamOn) return VoiceVideoKind.SCREEN
        if (state.webcamOn && !state.screenSharing) return VoiceVideoKind.WEBCAM
        // Оба включены и mid не совпал — слот неоднозначен, по умолчанию экран.
        if (state.screenSharing) return VoiceVideoKind.SCREEN
        if (state.webcamOn) return VoiceVideoKind.WEBCAM
        return VoiceVideoKind.WEBCAM
    }
}
