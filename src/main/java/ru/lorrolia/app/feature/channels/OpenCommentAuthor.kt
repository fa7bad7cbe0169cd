/*
 * Invoking it passes the comment's userId to onOpenProfile, or does nothing when str gives null.
 */
package ru.lorrolia.app.feature.channels

import org.json.JSONObject

import ru.lorrolia.app.core.network.str

/** Открытие профиля автора комментария. */
class OpenCommentAuthor(
    private val comment: JSONObject,
    private val onOpenProfile: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        comment
            .str("userId")
            ?.let(onOpenProfile)
    }
}
