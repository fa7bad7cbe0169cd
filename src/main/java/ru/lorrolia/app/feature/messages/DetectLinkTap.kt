/*
 * Handles one tap on message text: it waits for press and release and drops presses longer than
 * 350 ms. It then maps the press position to a character offset via the stored layout. A "url"
 * annotation there opens in a VIEW intent, and a "spoiler" one flips the shared revealed flag.
 */
package ru.lorrolia.app.feature.messages

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

internal suspend fun AwaitPointerEventScope.detectLinkTap(
    annotated: AnnotatedString,
    layout: MutableState<TextLayoutResult?>,
    context: Context,
    revealed: MutableState<Boolean>,
) {
    // Counting already consumed downs lets this still see taps that other handlers took first.
    val down = awaitFirstDown(requireUnconsumed = false)
    val up = waitForUpOrCancellation() ?: return
    // Слишком долгое нажатие — не тап.
    if (up.uptimeMillis - down.uptimeMillis > 350) return
    // Before the text is measured there is no layout, so the tap does nothing.
    val lay = layout.value ?: return
    val offset = lay.getOffsetForPosition(down.position)
    annotated.getStringAnnotations("url", offset, offset).firstOrNull()?.let { link ->
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.item)))
        }.onFailure {
            Toast.makeText(context, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
        }
    }
    // This check runs after the url one, so an offset carrying both annotations does both.
    annotated.getStringAnnotations("spoiler", offset, offset).firstOrNull()?.let {
        revealed.value = !revealed.value
    }
}
