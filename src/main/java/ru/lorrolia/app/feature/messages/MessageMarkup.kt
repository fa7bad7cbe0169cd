/*
 * Removes inline markers from message text and records where each styled run lands in the stripped
 * result. parse walks TOKEN matches left to right. It copies the text between matches and only the
 * captured content of each match. A match that starts inside a URL is left as literal text.
 */
package ru.lorrolia.app.feature.messages

object MessageMarkup {
    private val URL = Regex("""https?://[^\s<>"]+""")

    // ** ** — жирный, ~~ ~~ — зачёркнутый, || || — спойлер, _ _ — курсив.
    // Курсивный _ не должен стоять внутри слова или сразу после /.
    private val TOKEN =
        Regex("""\*\*([^*\n].*?)\*\*|~~([^~\n].*?)~~|\|\|(.+?)\|\||(?<![\w/])_([^_\n]+?)_(?!\w)""")

    enum class Style { Bold, Italic, Strike, Spoiler }
    data class Span(val start: Int, val end: Int, val style: Style)

    /**
     * Span ends are exclusive. Example: "a **b** c" matches 2..6. "a " is copied and Span(2, 3,
     * Bold) is added. Then "b" is copied, last becomes 7, and the result is "a b c".
     */
    fun parse(text: String): Pair<String, List<Span>> {
        val plain = StringBuilder()
        val spans = mutableListOf<Span>()
        var last = 0
        for (m in TOKEN.findAll(text)) {
            // Токен, начинающийся внутри ссылки, — часть URL, не разметка.
            if (URL.findAll(text).any { u -> m.range.first in u.range }) continue
            plain.append(text, last, m.range.first)
            val (content, style) = when {
                m.groups[1] != null -> m.groupValues[1] to Style.Bold
                m.groups[2] != null -> m.groupValues[2] to Style.Strike
                m.groups[3] != null -> m.groupValues[3] to Style.Spoiler
                else -> m.groupValues[4] to Style.Italic
            }
            spans.add(Span(plain.length, plain.length + content.length, style))
            plain.append(content)
            last = m.range.last + 1
        }
        plain.append(text, last, text.length)
        return plain.toString() to spans
    }

    fun urls(text: String): List<IntRange> = URL.findAll(text).map { it.range }.toList()
}
