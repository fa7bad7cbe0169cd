/*
 * Wraps the rejection of one join request as a no-argument callback that holds everything act
 * needs, so the UI can run it later.
 */
package ru.lorrolia.app.feature.groupmanage

import android.content.Context
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import ru.lorrolia.app.core.network.LorroliaRest

internal class RejectJoinRequestAction(
    private val rest: LorroliaRest,
    private val base: String,
    private val rid: String,
    private val scope: CoroutineScope,
    private val context: Context,
    private val reloadState: MutableIntState,
) : () -> Unit {
    /**
     * The reject call is passed as a suspend lambda, so it runs only if and when act calls it.
     */
    override fun invoke() = act(scope, context, reloadState, { rejectJoinRequest(rest, base, rid) })
}
