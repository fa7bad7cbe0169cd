/*
 * Groups global search hits under a single title.
 */
package ru.lorrolia.app.feature.dialogs

data class GlobalSearchGroup(
    val title: String,
    val hits: List<GlobalSearchHit>,
)
