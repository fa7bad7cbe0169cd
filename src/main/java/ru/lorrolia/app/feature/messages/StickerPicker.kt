/*
 * Shows a bottom sheet where the user picks a sticker or GIF, and hands the chosen message token
 * to onPick. On entry, StickerGifSheet draws whatever PickerCache already holds. It then loads the
 * user's sticker packs and saved GIFs, writes the result back to that cache and redraws. A chip
 * row switches between the two lists, and a second chip row switches between packs. PickerGrid
 * renders either list as square tiles, and PickerChip and PickerNote supply the tabs and the empty
 * or error messages.
 */
package ru.lorrolia.app.feature.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.text.MessageTokens

/**
 * GIF и стикеры из сохранённых наборов и GIF пользователя. Пока данных нет — показываем
 * спиннер. Выбранный токен отдаём наружу через onPick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StickerGifSheet(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val app = LocalContext.current.applicationContext as LorroliaApplication
    // Starting from the process-wide cache lets a reopened sheet show the previous lists at once
    // while the refresh runs; null means nothing has loaded yet and selects the spinner.
    var data by remember { mutableStateOf(PickerCache.data) }
    var error by remember { mutableStateOf<String?>(null) }
    // Chip clicks write both this state and PickerCache.lastTab, so the next opening of the sheet
    // starts on the tab chosen last.
    var tab by rememberSaveable { mutableIntStateOf(PickerCache.lastTab) } // 0 стикеры, 1 gif
    // Never reset when the packs change; the render code clamps it to the current pack count
    // instead.
    var packIndex by rememberSaveable { mutableIntStateOf(0) }

    // Keyed on Unit, so it runs once each time the sheet enters composition; if the sheet leaves
    // composition first, the coroutine is cancelled and neither the cache nor the state is
    // written.
    LaunchedEffect(Unit) {
        // Последовательно: содержимое стикер-наборов, затем список сохранённых GIF.
        val stickers = app.rest.get("stickers/my")
        // Both requests finish before either result is checked, so a failed sticker request still
        // waits for the GIF request.
        val gifs = app.rest.get("gifs/my")
        // The error screen appears only when nothing is cached yet. A failed gif request keeps the
        // cached gifs, or ends up as an empty gif list when nothing is cached.
        if (!stickers.ok) {
            if (data == null) error = stickers.errorMessage
            // Returning here leaves both the cache and data untouched and throws away the GIF
            // result, so an existing snapshot stays on screen with no error shown.
            return@LaunchedEffect
        }
        val packs = mutableListOf<PickerPack>()
        stickers.json?.optJSONArray("packs")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped, and stickers without a non-blank id are dropped.
                // A pack left with no ids is left out entirely, so every PickerPack holds at least
                // one id, and a blank title becomes "Набор".
                val p = arr.optJSONObject(i) ?: continue
                val ids = mutableListOf<String>()
                p.optJSONArray("stickers")?.let { s ->
                    for (k in 0 until s.length()) s.optJSONObject(k)?.optString("id")?.takeIf { it.isNotBlank() }?.let(ids::add)
                }
                if (ids.isNotEmpty()) packs += PickerPack(p.optString("title").ifBlank { "Набор" }, ids)
            }
        }
        val gifIds = mutableListOf<String>()
        gifs.json?.optJSONArray("gifs")?.let { g ->
            for (k in 0 until g.length()) g.optJSONObject(k)?.optString("id")?.takeIf { it.isNotBlank() }?.let(gifIds::add)
        }
        if (!gifs.ok) data?.gifIds?.let(gifIds::addAll)
        val fresh = PickerData(packs, gifIds)
        // The cache is written before the state, so any later opening of the sheet starts from
        // this snapshot.
        PickerCache.data = fresh
        data = fresh
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = LorroliaColors.SurfaceElevated,
    ) {
        // The fixed 420dp height keeps the sheet the same size whether it shows the spinner, a
        // note or a grid.
        Column(Modifier.fillMaxWidth().height(420.dp).navigationBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                listOf("Стикеры", "GIF").forEachIndexed { i, label ->
                    PickerChip(label, tab == i) { tab = i; PickerCache.lastTab = i }
                }
            }
            // Copied into a local val so the delegated state can be smart-cast to non-null in the
            // branches below.
            val snapshot = data
            // The error note appears only while nothing has loaded. Any tab value other than 0
            // falls through to the GIF branches.
            if (snapshot == null && error != null) {
                PickerNote(error!!)
            } else if (snapshot == null) {
                Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = LorroliaColors.PrimaryBright)
                }
            } else if (tab == 0 && snapshot.packs.isEmpty()) {
                PickerNote("Пока нет стикеров. Создайте свой набор на сайте: Настройки → «Стикеры и гифки», или добавьте чужой набор, нажав на его стикер в чате.")
            } else if (tab == 0) {
                // Clamping covers a saved index that no longer fits: with packIndex 3 and a
                // refresh that returns two packs, idx becomes 1. lastIndex cannot be negative
                // here, because empty packs are handled by the branch above.
                val idx = packIndex.coerceIn(0, snapshot.packs.lastIndex)
                // With a single pack there is nothing to switch between, so the pack chip row is
                // not shown.
                if (snapshot.packs.size > 1) {
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        snapshot.packs.forEachIndexed { i, p ->
                            PickerChip(p.title, i == idx, small = true) { packIndex = i }
                        }
                    }
                }
                PickerGrid(snapshot.packs[idx].stickerIds, MessageTokens.Kind.Sticker, columns = 4, onPick = onPick)
            } else if (snapshot.gifIds.isEmpty()) {
                PickerNote("Пока нет сохранённых GIF. Добавьте их на сайте в «Стикеры и гифки» или сохраните понравившуюся GIF из чата.")
            } else {
                PickerGrid(snapshot.gifIds, MessageTokens.Kind.Gif, columns = 3, onPick = onPick)
            }
        }
    }
}

/**
 * Lays out ids as a fixed number of square, rounded tiles. Each id is the item key, and lazy grids
 * reject repeated keys, so ids must be unique within the list. A tap passes onPick the message
 * token built from the id, not the raw id.
 */
@Composable
private fun PickerGrid(ids: List<String>, kind: MessageTokens.Kind, columns: Int, onPick: (String) -> Unit) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items(ids.size, key = { ids[it] }) { idx ->
            val id = ids[idx]
            Box(
                Modifier
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable {
                        // Only the Sticker kind yields a sticker token; every other kind produces
                        // a GIF token.
                        onPick(if (kind == MessageTokens.Kind.Sticker) MessageTokens.stickerToken(id) else MessageTokens.gifToken(id))
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                MediaTokenView(MessageTokens.Media(kind, id), Modifier.aspectRatio(1f), isOutgoing = true)
            }
        }
    }
}

/**
 * A selected chip gets a tinted background, the primary text colour and semibold weight. small
 * gives tighter padding and a 13sp font for the pack row, against 15sp on the tabs.
 */
@Composable
private fun PickerChip(label: String, selected: Boolean, small: Boolean = false, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) LorroliaColors.Primary.copy(alpha = 0.26f) else LorroliaColors.Glass)
            .clickable(onClick = onClick)
            .padding(horizontal = if (small) 10.dp else 14.dp, vertical = if (small) 5.dp else 8.dp),
        color = if (selected) LorroliaColors.TextPrimary else LorroliaColors.TextSecondary,
        fontSize = if (small) 13.sp else 15.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
    )
}

/**
 * A centred secondary-colour message, used for the load error and for both empty lists.
 */
@Composable
private fun PickerNote(text: String) {
    Text(text, modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 48.dp),
        color = LorroliaColors.TextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
}
