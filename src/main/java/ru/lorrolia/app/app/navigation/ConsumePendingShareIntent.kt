/*
 * Returns the nullable Intent from the view model's consumePendingShareIntent, so callers must
 * handle a null result.
 */
package ru.lorrolia.app.app.navigation

import android.content.Intent
import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class ConsumePendingShareIntent(private val viewModel: DmChatViewModel) : () -> Intent? {
    override fun invoke(): Intent? = viewModel.consumePendingShareIntent()
}
