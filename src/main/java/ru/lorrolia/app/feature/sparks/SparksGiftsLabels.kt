/*
 * Defines a private Compose text label that can only be called inside a RowScope.
 */
package ru.lorrolia.app.feature.sparks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.CloseLabel() = Text("Закрыть")
