/*
 * Turns an ISO timestamp into a short label for the dialog list: it parses the timestamp to epoch
 * millis via DialogsMapper, places it in the given zone, and then picks a format by comparing its
 * calendar date with today's date in that zone.
 */
package ru.lorrolia.app.feature.dialogs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.lorrolia.app.data.dialogs.DialogsMapper

/**
 * Формат таймстемпа в списке диалогов:
 * - сегодня → HH:mm
 * - вчера → "Вчера"
 * - этот год → dd.MM
 * - другой год → dd.MM.yy
 */
object DialogTimestampFormatter {
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm", Locale("ru"))
    private val dayMonthFmt = DateTimeFormatter.ofPattern("dd.MM", Locale("ru"))
    private val dayMonthYearFmt = DateTimeFormatter.ofPattern("dd.MM.yy", Locale("ru"))

    fun format(isoTimestamp: String?, zoneId: ZoneId = ZoneId.systemDefault()): String? {
        // If parsing gives null, format returns null as well.
        val millis = DialogsMapper.parseIsoMillis(isoTimestamp) ?: return null
        val instant = Instant.ofEpochMilli(millis).atZone(zoneId)
        val date = instant.toLocalDate()
        // Today uses the same zone, so the date comparisons below share one calendar.
        val today = LocalDate.now(zoneId)
        return when {
            date == today -> instant.format(timeFmt)
            date == today.minusDays(1) -> "Вчера"
            date.year == today.year -> instant.format(dayMonthFmt)
            else -> instant.format(dayMonthYearFmt)
        }
    }
}
