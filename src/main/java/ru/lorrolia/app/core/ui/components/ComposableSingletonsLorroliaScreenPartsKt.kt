/*
 * Supplies ready-made composable content for screen parts: an empty action slot for a top bar, a
 * back-arrow icon tinted with the primary text color and labeled "Назад", and a "Повторить" retry
 * label in the bright primary color.
 */
package ru.lorrolia.app.core.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Each lambda here is a single instance created when the object initializes, so every caller
 * inside the module gets the same value.
 */
object ComposableSingletonsLorroliaScreenPartsKt {

    /** Пустой слот действий верхней панели. */
    internal val emptyActions: @Composable RowScope.() -> Unit = {}

    /** Иконка кнопки «Назад». */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
            tint = LorroliaColors.TextPrimary,
        )
    }

    /** Подпись кнопки повтора. */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Повторить", color = LorroliaColors.PrimaryBright)
    }
}
