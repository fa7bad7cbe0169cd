/*
 * Key function that ignores its background and always returns null.
 */
package ru.lorrolia.app.feature.settings

import ru.lorrolia.app.feature.chat.ChatBackground

val ChatBackgroundPageDefaultKey: (ChatBackground) -> Nothing? = { null }
