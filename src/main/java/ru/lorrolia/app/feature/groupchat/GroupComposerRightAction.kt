/*
 * Lists the composer's three right-hand button choices: send, microphone or nothing.
 */
package ru.lorrolia.app.feature.groupchat

sealed interface GroupComposerRightAction {
    data object Send : GroupComposerRightAction
    data object Mic : GroupComposerRightAction
    data object None : GroupComposerRightAction
}
