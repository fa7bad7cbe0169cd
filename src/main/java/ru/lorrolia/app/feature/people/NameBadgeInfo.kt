package ru.lorrolia.app.feature.people

import androidx.annotation.DrawableRes

/**
 * One name badge of [NameBadges.catalog]: id sent to the server, title, the section it is listed
 * under (who may use it), its bundled picture and an optional hint about how it is earned.
 */
data class NameBadgeInfo(
    val id: String,
    val title: String,
    val section: String,
    @DrawableRes val picture: Int,
    val hint: String? = null,
)
