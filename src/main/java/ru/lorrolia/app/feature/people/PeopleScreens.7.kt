/*
 * Builds the user-profile actions and UI pieces: reputation votes, thanks and reports all go
 * through userProfileScreenPerform with the same scope, busy flag, REST client, context and reload
 * counter. They differ only in endpoint path, optional JSON body and an optional extra text
 * argument. Vote labels highlight the thumb that matches the current vote value. The stats and
 * links sections render into a caller's Column, and the report sheet turns REPORT_REASONS into
 * buttons. Sheet visibility is changed only through setReportSheetOpen.
 */
package ru.lorrolia.app.feature.people

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.core.network.urlPart

/**
 * Up and down votes post to the same reputation path and differ only in the "vote" field of the
 * body. The user id passes through urlPart before it goes into the path.
 */
private fun voteUp(
    userId: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    rest: LorroliaRest,
    context: Context,
    reloadCounter: MutableIntState,
) = userProfileScreenPerform(
    scope,
    busy,
    rest,
    context,
    reloadCounter,
    "users/${urlPart(userId)}/reputation",
    JSONObject().put("vote", "up"),
)

@Composable
private fun RowScope.thumbUpLabel(vote: String?) {
    // The highlight applies only when vote is exactly "up". Null or any other value leaves the
    // colour Unspecified, so the text takes the surrounding colour.
    Text(
        "\uD83D\uDC4D",
        fontSize = 18.sp,
        color = if (vote == "up") LorroliaColors.primaryBright else Color.Unspecified,
    )
}

private fun voteDown(
    userId: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    rest: LorroliaRest,
    context: Context,
    reloadCounter: MutableIntState,
) = userProfileScreenPerform(
    scope,
    busy,
    rest,
    context,
    reloadCounter,
    "users/${urlPart(userId)}/reputation",
    JSONObject().put("vote", "down"),
)

@Composable
private fun RowScope.thumbDownLabel(vote: String?) {
    Text(
        "\uD83D\uDC4E",
        fontSize = 18.sp,
        color = if (vote == "down") LorroliaColors.primaryBright else Color.Unspecified,
    )
}

/**
 * Unlike the vote calls, this passes no body, so it depends on the default that
 * userProfileScreenPerform has for that parameter.
 */
private fun thankUser(
    userId: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    rest: LorroliaRest,
    context: Context,
    reloadCounter: MutableIntState,
) = userProfileScreenPerform(
    scope,
    busy,
    rest,
    context,
    reloadCounter,
    "users/${urlPart(userId)}/thanks",
)

@Composable
private fun ColumnScope.statsSection(stats: JSONObject) {
    Text("Статистика", color = LorroliaColors.textSecondary, fontSize = 13.sp)
    Spacer(Modifier.height(4.dp))
    // optInt gives 0 for a missing or non-numeric key, so absent stats show as zero.
    StatLine("Диалогов", stats.optInt("dialogs"))
    StatLine("Каналов", stats.optInt("channels"))
    StatLine("Дней подряд", stats.optInt("streakDays"))
    // The best streak shown is never below the current one. For example, streakBest 5 with
    // streakDays 8 displays 8.
    StatLine("Максимум дней подряд", maxOf(stats.optInt("streakBest"), stats.optInt("streakDays")))
}

@Composable
private fun ColumnScope.linksSection(links: List<JSONObject>, context: Context) {
    Text("Ссылки", color = LorroliaColors.textSecondary, fontSize = 13.sp)
    for (link in links) {
        // Links without a URL are skipped; the label falls back to the type, then the URL.
        val url = link.str("url") ?: continue
        val label = link.str("label") ?: link.str("type") ?: url
        // Keyed on the scope, context and url, so each link keeps the same click lambda across
        // recompositions until one of these changes.
        val onClick = remember(this, context, url) { { openUrl(context, url) } }
        Text(
            label,
            modifier = Modifier.padding(vertical = 6.dp).clickable(onClick = onClick),
            color = LorroliaColors.primaryBright,
            fontSize = 14.sp,
        )
    }
}

@Composable
private fun ReportSheetContent(
    scope: CoroutineScope,
    rest: LorroliaRest,
    context: Context,
    userId: String,
    sheetOpen: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    reloadCounter: MutableIntState,
) {
    Column {
        for ((reason, labelRu) in REPORT_REASONS) {
            // The key includes the reason, so every reason button gets its own remembered lambda.
            val onClick = remember(scope, rest, context, userId, reason) {
                {
                    // The sheet is closed before the request is started, so it goes away whatever
                    // the request's outcome.
                    setReportSheetOpen(sheetOpen, false)
                    // The endpoint is not per-user, so the target id travels in the body together
                    // with the reason code.
                    userProfileScreenPerform(
                        scope,
                        busy,
                        rest,
                        context,
                        reloadCounter,
                        "reports/user",
                        JSONObject().put("targetUserId", userId).put("reasonCode", reason),
                        "Жалоба отправлена",
                    )
                }
            }
            TextButton(onClick = onClick) {
                Text(labelRu, color = LorroliaColors.textPrimary)
            }
        }
    }
}

/**
 * Opening and closing both delegate to setReportSheetOpen, so a single function is the only writer
 * of sheet visibility here.
 */
private fun openReportSheet(sheetOpen: MutableState<Boolean>) = setReportSheetOpen(sheetOpen, true)

private fun closeReportSheet(sheetOpen: MutableState<Boolean>) = setReportSheetOpen(sheetOpen, false)

// Failures to start the activity (e.g. no app for the URL) are ignored.
private fun openUrl(context: Context, url: String) {
    // runCatching swallows any exception thrown by startActivity, and its result is discarded.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
