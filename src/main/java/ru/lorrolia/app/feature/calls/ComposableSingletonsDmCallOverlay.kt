/*
 * Holds three icon-only composable lambdas for the call overlay as single shared instances, so a
 * caller can pass the same lambda object each time instead of building a new one on every
 * recomposition. Each draws a white Material icon with a Russian accessibility label.
 */
package ru.lorrolia.app.feature.calls

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.ComposableTarget
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsDmCallOverlay {
    /**
     * Collapse-call icon. It has no size modifier, so it keeps the Icon default size of 24.dp.
     */
    internal var lambda5153223: @androidx.compose.runtime.Composable () -> Unit = @ComposableTarget(applier = "androidx.compose.ui.UiComposable") {
        Icon(imageVector = Icons.Filled.KeyboardArrowDown, contentDescription = "Свернуть звонок", tint = Color.White)
    }


    /**
     * Switch-camera icon, also left at the default Icon size.
     */
    internal var lambda350068968: @androidx.compose.runtime.Composable () -> Unit = @ComposableTarget(applier = "androidx.compose.ui.UiComposable") {
        Icon(imageVector = Icons.Filled.Cameraswitch, contentDescription = "Сменить камеру", tint = Color.White)
    }

    /**
     * End-call icon, the only one of the three fixed at 18.dp.
     */
    internal var lambda1773713185: @androidx.compose.runtime.Composable () -> Unit = @ComposableTarget(applier = "androidx.compose.ui.UiComposable") {
        Icon(imageVector = Icons.Filled.CallEnd, contentDescription = "Завершить", modifier = Modifier.size(18.dp), tint = Color.White)
    }
}
