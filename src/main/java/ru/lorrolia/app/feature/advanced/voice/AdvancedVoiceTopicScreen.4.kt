package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import kotlinx.coroutines.launch
import ru.lorrolia.app.core.design.LorroliaColors

// Participants split into pages of a horizontal pager; with more than one page a page indicator
// is shown, plus a jump to the page of a remote speaker when that page isn't the current one.
@Composable
private fun VoiceParticipantPages(
  participants: List<AdvancedVoiceUiParticipant>,
  localCameraFirstFrame: Boolean,
  localCameraFront: Boolean,
  localCameraError: String?,
  onOpenWebcamFullscreen: (String) -> Unit,
  onOpenMenu: (String) -> Unit,
  imageLoader: ImageLoader,
  modifier: Modifier = Modifier,
) {
  val pages = remember(participants) { participants.voicePagesOf() }
  // The count is read through a lambda, so the pager follows changes in the number of pages.
  val pagerState = rememberPagerState(pageCount = { pages.size })
  val scope = rememberCoroutineScope()
  // Null when no remote participant is speaking or when the first page holding one is already
  // current. The local session never counts, and the lowest such page wins.
  val speakingPage =
    pages.indexOfFirst { page -> page.any { it.speaking && !it.isLocalSession } }
      .takeIf { it >= 0 && it != pagerState.currentPage }

  Column(
    modifier = modifier.fillMaxWidth(),
  ) {
    // While the page count shrinks the pager can still ask for a page past the end, so that page
    // renders empty.
    HorizontalPager(
      state = pagerState,
      modifier = Modifier
        .weight(1f)
        .fillMaxWidth()
        .testTag("voice_participant_pager"),
    ) { page ->
      val pageParticipants = pages.getOrNull(page) ?: emptyList()
      LazyVerticalGrid(
        columns = GridCells.Adaptive(140.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
      ) {
        // Keying by id keeps a tile's state when participants shift. Ids must be unique within a
        // page, since the lazy grid rejects duplicate keys.
        items(pageParticipants, key = { it.id }) { participant ->
          VoiceGridTile(
            participant = participant,
            imageLoader = imageLoader,
            isFront = localCameraFront,
            firstFrame = localCameraFirstFrame,
            error = localCameraError,
            onClick = { onOpenMenu(participant.id) },
            onOpenFullscreen = { onOpenWebcamFullscreen(participant.id) },
          )
        }
      }
    }
    if (pages.size > 1) {
      Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The page number is 1-based (currentPage 0 of 3 pages reads "1 из 3"), and the count
        // covers every page.
        Text(
          "Страница ${pagerState.currentPage + 1} из ${pages.size} " +
            "· ${participants.size} в комнате",
          color = LorroliaColors.textSecondary,
          fontSize = 12.sp,
        )
        // The first() cannot throw here because speakingPage came from the same predicate on the
        // same page.
        speakingPage?.let { page ->
          val displayName =
            pages[page].first { it.speaking && !it.isLocalSession }.displayName
          // The scroll animation suspends, so it runs in the composition's scope.
          TextButton(onClick = {
            scope.launch { pagerState.animateScrollToPage(page) }
          }) {
            Text("Говорит $displayName", maxLines = 1)
          }
        }
      }
    }
  }
}
