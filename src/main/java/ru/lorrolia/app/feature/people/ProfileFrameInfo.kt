/*
 * Describes one avatar frame: its lookup key, display title and ring gradient colors.
 */
package ru.lorrolia.app.feature.people

import androidx.compose.ui.graphics.Color

data class ProfileFrameInfo(val key: String, val title: String, val colors: List<Color>)
