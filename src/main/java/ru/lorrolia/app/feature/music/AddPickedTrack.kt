/*
 * Adds one picked URI to the library and toasts any message that add returns.
 */
package ru.lorrolia.app.feature.music

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState

internal suspend fun addPickedTrack(library: MusicLibrary, uri: Uri, context: Context, adding: MutableIntState) {
    library.add(uri)?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    // Runs whether or not add returned a message, so the pending count still drops.
    adding.intValue = adding.intValue - 1
}
