/*
 * A two-valued tag for a video stream: WEBCAM or SCREEN.
 */
package ru.lorrolia.app.feature.advanced.voice

/** Тип видеопотока. */
enum class VoiceVideoKind {
    WEBCAM,
    SCREEN,
}
