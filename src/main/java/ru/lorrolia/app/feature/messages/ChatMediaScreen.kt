/*
 * Loads a chat's message history from the given path once per path, passes the messages array to
 * ChatMediaCollector.collect and shows the result as three tabs: photos, files and links. Three
 * remembered values drive the screen: the collected items, an error message and the selected tab
 * index. Photos are drawn as a grid of images fetched through the injected ImageLoader from
 * storage-key URLs. File and link rows open their target through openUrl, which fires a view
 * intent.
 */
package ru.lorrolia.app.feature.messages

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.media.LorroliaMediaUrl
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.ui.components.LorroliaChip
import ru.lorrolia.app.core.ui.components.LorroliaLoading
import ru.lorrolia.app.core.ui.components.LorroliaMessage
import ru.lorrolia.app.core.ui.components.LorroliaScreen

/** Медиа чата: вкладки Фото/Файлы/Ссылки, собранные из истории сообщений. */
@Composable
fun ChatMediaScreen(
    rest: LorroliaRest,
    imageLoader: ImageLoader,
    path: String,
    title: String,
    onBack: () -> Unit,
) {
    // Read here in composable scope so the click lambdas below can use it later.
    val context = LocalContext.current
    // Null means the request has not finished yet; the effect sets it only on success.
    var items by remember { mutableStateOf<ChatMediaItems?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // 0 selects photos and 1 selects files; any other value falls through to the links branch of
    // the when.
    var tab by remember { mutableIntStateOf(0) }

    // Keyed on path, so the request runs when the screen enters composition and runs again,
    // cancelling the old one, if path changes.
    LaunchedEffect(path) {
        val r = rest.get(path)
        // Success stores the collected items and failure stores the message; neither branch clears
        // the other value.
        if (r.ok) items = ChatMediaCollector.collect(r.json?.optJSONArray("messages").objects())
        else error = r.errorMessage
    }

    // The header title is fixed, and the chat's own title appears as the subtitle.
    LorroliaScreen(title = "Медиа и файлы", onBack = onBack, subtitle = title) {
        // Copied into a local val so the else branch can smart-cast it to non-null, which a
        // delegated var does not allow.
        val loaded = items
        // The error is checked first, so a failure message replaces the loading indicator.
        if (error != null) LorroliaMessage(error!!)
        else if (loaded == null) LorroliaLoading()
        else {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip label carries its count, for example three photos gives "Фото: 3". A
                // chip is selected when tab matches its index, and tapping it sets tab, which
                // recomposes the body.
                LorroliaChip("Фото: ${loaded.photos.size}", tab == 0) { tab = 0 }
                LorroliaChip("Файлы: ${loaded.files.size}", tab == 1) { tab = 1 }
                LorroliaChip("Ссылки: ${loaded.links.size}", tab == 2) { tab = 2 }
            }
            when (tab) {
                // Adaptive(110.dp) fits as many columns as allow at least 110dp each; a 344dp wide
                // area with 4dp spacing gives 3 columns.
                0 -> if (loaded.photos.isEmpty()) LorroliaMessage("Фото пока нет") else LazyVerticalGrid(
                    columns = GridCells.Adaptive(110.dp),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each entry is a storage key turned into a URL and drawn as a square tile
                    // cropped to fill it.
                    items(loaded.photos) { key ->
                        AsyncImage(
                            model = LorroliaMediaUrl.fromStorageKey(key),
                            contentDescription = null,
                            imageLoader = imageLoader,
                            modifier = Modifier.aspectRatio(1f).clip(RoundedCornerShape(6.dp))
                                .background(LorroliaColors.Glass),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                1 -> LazyColumn(Modifier.fillMaxSize()) {
                    // Each entry is destructured into a display name and a storage key, and the
                    // key is resolved to a URL only when the row is tapped.
                    items(loaded.files) { (name, key) ->
                        Text(
                            "📎 $name",
                            modifier = Modifier.fillMaxWidth()
                                .clickable { openUrl(context, LorroliaMediaUrl.fromStorageKey(key)) }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            color = LorroliaColors.TextPrimary, fontSize = 15.sp,
                        )
                    }
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Link strings are shown and opened as they are, without resolving.
                    items(loaded.links) { link ->
                        Text(
                            link,
                            modifier = Modifier.fillMaxWidth().clickable { openUrl(context, link) }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            color = LorroliaColors.PrimaryBright, fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A null URL does nothing, and runCatching swallows failures from startActivity, such as no app
 * being able to handle the view intent.
 */
private fun openUrl(context: Context, url: String?) {
    if (url != null) runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
