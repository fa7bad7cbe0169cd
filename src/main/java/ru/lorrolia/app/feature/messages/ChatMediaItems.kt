/*
 * Holds photo keys, (name, key) file pairs and link texts, all empty by default.
 */
package ru.lorrolia.app.feature.messages

data class ChatMediaItems(
    val photos: List<String> = emptyList(),
    val files: List<Pair<String, String>> = emptyList(),
    val links: List<String> = emptyList(),
)
