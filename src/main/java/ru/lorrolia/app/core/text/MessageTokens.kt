package ru.lorrolia.app.core.text

/**
 * Это сообщение — стикер или GIF, а не текст: `[[st:<id>]]` / `[[gif:<id>]]`.
 */
object MessageTokens {

    enum class Kind { Sticker, Gif }

    /** Id в нижнем регистре. */
    data class Media(val kind: Kind, val id: String)

    /** Разбор токена. Null — обычный текст. */
    fun media(text: String?): Media? = token.matchEntire(text.orEmpty())?.let {
        /**
         * The regex admits only st or gif, so anything not st is a GIF.
         */
        val kind = if (it.groupValues[1].equals("st", ignoreCase = true)) Kind.Sticker else Kind.Gif
        Media(kind, it.groupValues[2].lowercase())
    }

    /** Токен стикера/гифки для отправки. */
    fun stickerToken(id: String): String = "[[st:$id]]"
    fun gifToken(id: String): String = "[[gif:$id]]"

    /** Подпись для превью вместо сырого токена. Не медиа — null. */
    fun label(text: String?): String? = when (media(text)?.kind) {
        Kind.Sticker -> "Стикер"
        Kind.Gif -> "GIF"
        null -> null
    }

    /**
     * Число эмодзи в сообщении без текста (ровно 1…3) либо 0. Считаем по кодпоинтам: index у
     * String — UTF-16, а эмодзи это суррогатные пары, так что счёт пошёл бы вдвое.
     *
     * У флагов и keycap-эмодзи парные кодпоинты. Строки длиннее 40 символов не считаются.
     */
    fun bigEmojiCount(text: String?): Int {
        val s = text.orEmpty().trim()
        // Length here is in UTF-16 units, not code points.
        if (s.isEmpty() || s.length > 40) return 0
        var clusters = 0
        var emoji = false
        var flagOpen = false // первый регионал флага уже прочитан
        var joined = false // идёт ZWJ-склейка — группу не множим
        var keycap = false // перед текущим кодпоинтом стоит цифра/`#`/`*`
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            i += Character.charCount(cp)
            // A digit, `#` or `*` not followed by 20E3 is plain text.
            if (keycap && cp != VS16 && cp != KEYCAP) return 0
            when {
                // Whitespace ends any open flag, ZWJ join or keycap.
                Character.isWhitespace(cp) -> { flagOpen = false; joined = false; keycap = false }
                cp == ZWJ -> joined = true
                // Вариативность, цвет кожи и теги флага — добиваем ту же группу, клетку не считаем.
                cp == VS16 || cp.isModifier() || cp.isTag() -> {}
                // The cluster was already counted at the digit; 20E3 only marks it as emoji, so a
                // lone "1" still gives 0.
                cp == KEYCAP -> { if (keycap) emoji = true; keycap = false }
                cp.isRegional() -> {
                    // Регионалы идут парой: первый считается флагом, второй его закрывает.
                    if (flagOpen) flagOpen = false
                    else { if (!joined) clusters++; flagOpen = true }
                    joined = false; emoji = true
                }
                cp.isPictographic() -> {
                    // A pictograph right after ZWJ extends the previous cluster:
                    // man-ZWJ-woman-ZWJ-girl counts as 1.
                    if (!joined) clusters++
                    flagOpen = false; joined = false; emoji = true
                }
                // Цифра, `#` или `*` — первый кодпоинт keycap-
                // последовательности, пока без 20E3 она просто цифра.
                cp == '#'.code || cp == '*'.code || cp in '0'.code..'9'.code -> {
                    clusters++; keycap = true; joined = false
                }
                // Любой другой символ — обычный текст.
                else -> return 0
            }
        }
        // Plain digits add clusters but never set emoji, so "12" returns 0.
        return if (emoji && !keycap && clusters in 1..3) clusters else 0
    }

    private const val KEYCAP = 0x20E3
    private const val ZWJ = 0x200D
    private const val VS16 = 0xFE0F

    // 1F3FB–1F3FF — цвета кожи.
    private fun Int.isModifier() = this in 0x1F3FB..0x1F3FF
    private fun Int.isPictographic() =
        this in 0x1F000..0x1FAFF || this in 0x2600..0x27BF || this in 0x2300..0x23FF ||
            this in 0x2B00..0x2BFF || this in 0x2190..0x21FF || this in 0x25A0..0x25FF ||
            this in 0x2900..0x297F || this == 0x00A9 || this == 0x00AE || this == 0x203C ||
            this == 0x2049 || this == 0x2122 || this == 0x2139 || this == 0x24C2 ||
            this == 0x3030 || this == 0x303D || this == 0x3297 || this == 0x3299
    private fun Int.isRegional() = this in 0x1F1E6..0x1F1FF
    // Теги субрегиональных флагов: E0020–E007F.
    private fun Int.isTag() = this in 0xE0020..0xE007F

    /**
     * The whole string must be the token, surrounding whitespace aside; the id is exactly 36
     * characters of hex digits and dashes, in either case.
     */
    private val token = Regex("""^\s*\[\[(st|gif):([0-9a-fA-F-]{36})\]\]\s*$""")
}
