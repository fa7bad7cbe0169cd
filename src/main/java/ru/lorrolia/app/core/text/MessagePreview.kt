package ru.lorrolia.app.core.text

/**
 * Превращает markdown-текст в plain-строку для однострочных превью.
 * Маркеры `**`/`_`/`~~`/`||` пропадают, их содержимое остаётся — чтобы **жирный** не светился как
 * сырые звёздочки. Ссылки остаются как есть; переносы строк схлопываются в пробелы.
 */
object MessagePreview {

    /** Маска, которой в превью заменяется непустой спойлер. */
    const val SPOILER_MASK = "•••••"

    // Порядок важен: спойлер → зачёркнутое → жирное → курсив (последний не трогает ссылки).
    private val spoiler = Regex("""\|\|([\s\S]*?)\|\|""")
    /**
     * The first inner character may be neither a marker nor a newline, so an empty pair such as
     * "~~~~" is kept; the same holds for bold and italic.
     */
    private val strike = Regex("""~~([^~\n][\s\S]*?)~~""")
    private val bold = Regex("""\*\*([^*\n][\s\S]*?)\*\*""")
    private val italic = Regex("""_([^_\n][\s\S]*?)_""")
    private val link = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)
    private val breaks = Regex("""\s*\n+\s*""")
    private val spaces = Regex("""[ \t]{2,}""")

    /** Сведённый к одной строке plain-текст. Пусто — для пустого ввода. */
    fun plain(text: String?): String {
        if (text.isNullOrEmpty()) return ""
        // Токен стикера/гифки — это медиа, а не разметка: одна строка-подсказка вместо `[[gif:<uuid>]]`.
        MessageTokens.label(text)?.let { return it }
        var s = text

        // Содержимое спойлера не раскрываем: непустой спойлер заменяется маской, пустой исчезает.
        s = spoiler.replace(s) { if (it.groupValues[1].isNotBlank()) SPOILER_MASK else "" }
        s = strike.replace(s, "$1")
        s = bold.replace(s, "$1")

        // Ссылки не трогаем — внутри них `_` это часть URL, а не курсив.
        s = buildString {
            var cursor = 0
            for (m in link.findAll(s)) {
                append(italic.replace(s.substring(cursor, m.range.first), "$1"))
                append(m.value)
                // range.last is inclusive, so the next segment starts one past it.
                cursor = m.range.last + 1
            }
            append(italic.replace(s.substring(cursor), "$1"))
        }

        // Newline runs with their surrounding whitespace become one space: "a \n\n b" gives "a b".
        return breaks.replace(s, " ").replace(spaces, " ").trim()
    }
}
