package ru.lorrolia.app.feature.sparks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * OpenLabel and OpenButtonLabel show identical text, as do the two cancel labels. Editing one does
 * not change its twin.
 */
@Composable
private fun RowScope.OpenLabel() = Text("Открыть")

@Composable
private fun RowScope.CancelLabel() = Text("Отмена")

/**
 * No RowScope receiver, so it works outside rows.
 */
@Composable
private fun PrizeLabel() = Text("Ваш приз")

@Composable
private fun RowScope.OpenButtonLabel() = Text("Открыть")

@Composable
private fun RowScope.GiftLabel() = Text("Подарить")

@Composable
private fun RowScope.CancelButtonLabel() = Text("Отмена")

@Composable
private fun RowScope.OkLabel() = Text("Отлично")

@Composable
private fun SignatureLabel() = Text("Подпись (необязательно)")
