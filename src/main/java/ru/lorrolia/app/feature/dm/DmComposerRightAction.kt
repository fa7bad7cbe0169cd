/*
 * Names the two actions the composer's right-hand button can take: microphone or send.
 */
package ru.lorrolia.app.feature.dm

enum class DmComposerRightAction {
    Mic,
    Send,
}
