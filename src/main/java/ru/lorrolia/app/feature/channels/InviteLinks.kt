package ru.lorrolia.app.feature.channels

/** Extracts a 32-hex-digit invite token (lowercased) from a link or raw input; otherwise returns the trimmed input. */
object InviteLinks {
    private val HEX_TOKEN = Regex("""[0-9a-fA-F]{32}""")

    fun token(input: String): String {
        // The first 32-hex-digit run anywhere wins, even inside a longer hex string.
        val fromLink = HEX_TOKEN.find(input)?.value?.lowercase()
        return fromLink ?: input.trim()
    }
}
