/*
 * Draws one row per request object: the person's name, then Approve and Decline buttons. Each
 * button launches a coroutine in the shared scope that POSTs an empty JSON body to
 * base/requests/<id>/approve or base/requests/<id>/decline. If the result is not ok, it shows the
 * error message in a short toast. In both cases it then increments reload, so whatever observes
 * that counter can re-read the list.
 */
package ru.lorrolia.app.feature.groupmanage

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.feature.people.personName

internal class GroupInfoItemContent(
    private val items: List<JSONObject>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val rest: LorroliaRest,
    private val base: String,
    private val reload: MutableIntState,
) {

    /** Row at [index]: the person's name followed by two action buttons. */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val request: JSONObject = items[index]
        val id = request.optString("id")
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name the leftover width so the two buttons stay at the end, and
            // a long name is cut to one line with an ellipsis.
            Text(
                text = personName(request),
                modifier = Modifier.weight(1f),
                color = LorroliaColors.TextPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // remember is keyed on id among the other inputs, so if this slot later shows a
            // different request, the lambda is rebuilt with the new id instead of posting for the
            // old one.
            val onApprove: () -> Unit = remember(scope, context, rest, base, id) {
                {
                    scope.launch {
                        val result = rest.post("$base/requests/$id/approve", JSONObject())
                        if (!result.ok) {
                            Toast.makeText(context, result.errorMessage, Toast.LENGTH_SHORT).show()
                        }
                        // Runs after success and failure alike, so observers of reload refresh
                        // either way.
                        reload.intValue++
                    }
                }
            }
            TextButton(onClick = onApprove) { Text("Approve") }
            val onDecline: () -> Unit = remember(scope, context, rest, base, id) {
                {
                    scope.launch {
                        val result = rest.post("$base/requests/$id/decline", JSONObject())
                        if (!result.ok) {
                            Toast.makeText(context, result.errorMessage, Toast.LENGTH_SHORT).show()
                        }
                        reload.intValue++
                    }
                }
            }
            TextButton(onClick = onDecline) { Text("Decline") }
        }
    }
}
