/*
 * Two Compose tabs for a channel's tools screen, both reading JSON from REST paths under base
 * through the given LorroliaRest. The publishing tab loads tool settings and the scheduled-posts
 * queue in one effect keyed on a counter. A switch change is applied locally first and sent as a
 * single-key PATCH, then replaced by the server's copy or rolled back. Queue actions bump the
 * counter to reload. The stats tab refetches whenever the selected period changes and shows count
 * tiles, proportional daily view bars and the ten most viewed posts, while private helpers format
 * times and draw the shared switch row and stat tile.
 */
package ru.lorrolia.app.feature.channels

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.core.text.MessagePreview
import ru.lorrolia.app.core.ui.components.LorroliaChip
import java.time.Instant
import java.time.ZoneId

/**
 * Formats an ISO-8601 instant as day.month hour:minute in the device's time zone, without the
 * year, zero-padding each field so hour 9 and minute 7 become 09:07; text that Instant.parse
 * rejects is returned unchanged instead of throwing.
 */
private fun shortWhen(iso: String): String = runCatching {
    val z = Instant.parse(iso).atZone(ZoneId.systemDefault())
    "%02d.%02d %02d:%02d".format(z.dayOfMonth, z.monthValue, z.hour, z.minute)
}.getOrDefault(iso)

/** Publishing settings and the scheduled-posts queue of a channel; switches are optimistic and roll back on error. */
@Composable
fun ChannelPublishingTab(rest: LorroliaRest, base: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first load finishes, and while null it holds back the whole tab below,
    // the queue included.
    var settings by remember { mutableStateOf<JSONObject?>(null) }
    // Enables the switches; it stays false until the server reports edit rights, and also whenever
    // the settings response carries no JSON.
    var canEdit by remember { mutableStateOf(false) }
    // Null means still loading and shows a spinner, while an empty list shows the how-to hint.
    var queue by remember { mutableStateOf<List<JSONObject>?>(null) }
    // Bumped after publish or delete; each new value restarts the load effect, so settings and
    // queue are both fetched again.
    var loadKey by remember { mutableIntStateOf(0) }

    // The effect never resets settings or queue to null, so during a reload the old values stay on
    // screen until the new ones arrive; the two requests run one after the other.
    LaunchedEffect(loadKey) {
        val r = rest.get("$base/tools-settings").json
        // A missing response still yields an empty object, so the spinner stops and each switch
        // falls back to its optBoolean default.
        settings = r?.optJSONObject("settings") ?: JSONObject()
        canEdit = r?.optBoolean("canEdit") == true
        queue = rest.get("$base/scheduled-posts").json?.optJSONArray("posts").objects()
    }

    fun toggle(key: String, value: Boolean) {
        val prev = settings
        // Copying through toString leaves prev untouched, since put mutates the object it is
        // called on; prev is what a failed PATCH restores.
        settings = JSONObject(prev?.toString() ?: "{}").put(key, value)
        scope.launch {
            val r = rest.patch("$base/tools-settings", JSONObject().put(key, value))
            // On success the server's settings replace the optimistic copy, and if the reply
            // carries none the optimistic value is kept.
            if (r.ok) settings = r.json?.optJSONObject("settings") ?: settings
            else { settings = prev; Toast.makeText(ctx, r.errorMessage, Toast.LENGTH_SHORT).show() }
        }
    }

    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        // While settings is null only a spinner is drawn, and return@Column skips both the
        // switches and the queue.
        val s = settings ?: run { CircularProgressIndicator(color = LorroliaColors.PrimaryBright); return@Column }
        ToolSwitch("Подпись автора", "Под постом видно, кто его написал", s.optBoolean("signPosts"), canEdit) { toggle("signPosts", it) }
        // Comments and reactions read as on when their key is absent, whereas signPosts and
        // profanityFilter read as off.
        ToolSwitch("Комментарии", null, s.optBoolean("commentsEnabled", true), canEdit) { toggle("commentsEnabled", it) }
        ToolSwitch("Реакции", null, s.optBoolean("reactionsEnabled", true), canEdit) { toggle("reactionsEnabled", it) }
        ToolSwitch("Фильтр оскорблений", "Комментарии с оскорблениями не публикуются", s.optBoolean("profanityFilter"), canEdit) { toggle("profanityFilter", it) }

        Text("Отложенные посты", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = LorroliaColors.PrimaryBright,
            modifier = Modifier.padding(start = 0.dp, top = 18.dp, end = 0.dp, bottom = 4.dp))
        val q = queue
        when {
            q == null -> CircularProgressIndicator(color = LorroliaColors.PrimaryBright)
            q.isEmpty() -> Text("Очередь пуста. Чтобы отложить пост, нажмите на часы рядом с кнопкой отправки в канале.",
                fontSize = 13.sp, color = LorroliaColors.TextSecondary)
            else -> q.forEach { p ->
                val sid = p.optString("id")
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
                    .background(LorroliaColors.Glass).padding(horizontal = 12.dp, vertical = 8.dp)) {
                    // A failed post gets a red header with a not-published marker, plus the
                    // server's error text below the preview when one is present.
                    val failed = p.optString("status") == "failed"
                    // The header joins the formatted publish time, the author name when present
                    // and the failure marker, separated by dots.
                    Text(
                        shortWhen(p.str("publishAt") ?: "") + (p.str("authorName")?.let { " · $it" } ?: "") +
                            if (failed) " · не опубликован" else "",
                        fontSize = 12.sp, color = if (failed) LorroliaColors.Error else LorroliaColors.TextSecondary
                    )
                    // The preview is reduced to plain text, and a blank result shows a generic
                    // post label.
                    Text(MessagePreview.plain(p.str("preview")).ifBlank { "Пост" },
                        fontSize = 14.sp, color = LorroliaColors.TextPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (failed && p.str("error") != null) Text(p.str("error")!!, fontSize = 12.sp, color = LorroliaColors.Error)
                    Row(verticalAlignment = Alignment.Top) {
                        TextButton(onClick = { scope.launch {
                            // Publish-now and delete both reload the queue whether or not the
                            // request succeeded, and show the server error only on failure.
                            val r = rest.post("$base/scheduled-posts/$sid/publish")
                            if (!r.ok) Toast.makeText(ctx, r.errorMessage, Toast.LENGTH_SHORT).show()
                            loadKey++
                        } }) { Text("Сейчас") }
                        TextButton(onClick = { scope.launch {
                            val r = rest.delete("$base/scheduled-posts/$sid")
                            if (!r.ok) Toast.makeText(ctx, r.errorMessage, Toast.LENGTH_SHORT).show()
                            loadKey++
                        } }) { Text("Удалить") }
                    }
                }
            }
        }
    }
}

@Composable
private fun ToolSwitch(label: String, hint: String?, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // The text column takes the width left over by the switch, so long labels wrap instead of
    // pushing the switch off screen.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, fontSize = 15.sp, color = LorroliaColors.TextPrimary)
            hint?.let { Text(it, fontSize = 12.sp, color = LorroliaColors.TextSecondary) }
        }
        // A disabled switch ignores taps, so without edit rights the values are shown read-only.
        Switch(checked = checked, enabled = enabled, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = LorroliaColors.Primary))
    }
}

/** Channel stats: period chips → tiles + views bars + posts sorted by views. */
@Composable
fun ChannelStatsTab(rest: LorroliaRest, base: String) {
    // The period in days starts at 30, and each change triggers a new fetch.
    var days by remember { mutableIntStateOf(30) }
    var s by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    // Clearing s and err at the start of each run shows a spinner instead of the previous period's
    // numbers while the new request is pending.
    LaunchedEffect(days) {
        s = null
        err = null
        val r = rest.get("$base/stats?days=$days")
        if (r.ok) s = r.json else err = r.errorMessage
    }

    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // A chip is selected when its value equals days; tapping it sets days and so restarts
            // the effect.
            listOf(7, 30, 90).forEach { d -> LorroliaChip("$d дней", days == d) { days = d } }
        }
        // With no data, an error message takes precedence over the spinner, and return@Column
        // stops the rest of the layout.
        val cur = s ?: run {
            if (err != null) Text(err!!, color = LorroliaColors.TextSecondary)
            else CircularProgressIndicator(color = LorroliaColors.PrimaryBright)
            return@Column
        }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Missing numeric fields show as 0 because optInt supplies that default.
            StatTile("Подписчики", cur.optInt("subscribers").toString(), "+" + cur.optInt("newSubscribers"), Modifier.weight(1f))
            StatTile("Просмотры", cur.optInt("totalViews").toString(), "в среднем " + cur.optInt("avgViews"), Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            StatTile("Посты", cur.optInt("postCount").toString(), null, Modifier.weight(1f))
            StatTile("Реакции", cur.optInt("totalReactions").toString(), null, Modifier.weight(1f))
            StatTile("Комментарии", cur.optInt("totalComments").toString(), null, Modifier.weight(1f))
        }
        // views by day — simple proportional bars
        val byDay = cur.optJSONArray("viewsByDay").objects()
        if (byDay.isNotEmpty()) {
            Text("Просмотры по дням", fontSize = 13.sp, color = LorroliaColors.TextSecondary,
                modifier = Modifier.padding(start = 0.dp, top = 16.dp, end = 0.dp, bottom = 6.dp))
            // coerceAtLeast(1) avoids dividing by zero when every day has zero views. Example:
            // counts 10, 5 and 0 give max 10 and bars at 100%, 50% and 0% of the 90 dp row.
            val max = byDay.maxOf { it.optInt("count") }.coerceAtLeast(1)
            // Bottom alignment makes the bars rise from a shared baseline, and weight gives each
            // day an equal share of the width.
            Row(Modifier.fillMaxWidth().height(90.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
                byDay.forEach { d ->
                    Box(Modifier.weight(1f).fillMaxHeight(d.optInt("count").toFloat() / max)
                        .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp)).background(LorroliaColors.Primary))
                }
            }
        }
        // posts by views (top 10)
        val posts = cur.optJSONArray("posts").objects()
            .sortedByDescending { it.optInt("views") }.take(10)
        if (posts.isNotEmpty()) {
            Text("Лучшие посты", fontSize = 13.sp, color = LorroliaColors.TextSecondary,
                modifier = Modifier.padding(start = 0.dp, top = 16.dp, end = 0.dp, bottom = 4.dp))
            posts.forEach { p ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Posts with no text fall back to a media label when mediaKind is set,
                    // otherwise to a generic post label.
                    val text = MessagePreview.plain(p.str("text")).ifBlank { if (p.str("mediaKind") != null) "Медиа" else "Пост" }
                    // Weight lets the title shrink and ellipsize, leaving room for the counts on
                    // the right.
                    Text(text, fontSize = 14.sp, color = LorroliaColors.TextPrimary, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
                    Text("${p.optInt("views")} просм. · ${p.optInt("reactions")} ♥ · ${p.optInt("comments")} комм.",
                        fontSize = 12.sp, color = LorroliaColors.TextSecondary, modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}

@Composable
private fun StatTile(label: String, value: String, sub: String?, modifier: Modifier) {
    // The caller's modifier is applied first, so the weight passed from the row sets the card's
    // width before clipping and padding.
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(LorroliaColors.Glass)
        .padding(horizontal = 12.dp, vertical = 10.dp)) {
        Text(label, fontSize = 12.sp, color = LorroliaColors.TextSecondary, maxLines = 1)
        Text(value, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = LorroliaColors.TextPrimary)
        if (sub != null) Text(sub, fontSize = 11.sp, color = LorroliaColors.TextSecondary, maxLines = 1)
    }
}
