/*
 * Animates the given pager to a fixed speaker page; scroll suspends until the animation finishes
 * or is cancelled.
 */
package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

@Suppress("EmptyFunctionBlock")
internal class SpeakerPageScroll(
    private val pagerState: PagerState,
    private val speakerPage: Int,
) {
    suspend fun CoroutineScope.scroll() {
        pagerState.animateScrollToPage(speakerPage)
    }
}
