/*
 * Renders one text input bound to a TextFieldState that the caller owns, and picks between a
 * secure field and a plain single-line outlined field from isPassword. Both branches share the
 * same colors, text style, shape, placeholder slot, minimum-height modifier and remembered
 * interaction source. Switching isPassword therefore changes only input hiding, keyboard defaults
 * and the explicit line limit. Typing writes straight into the state, and the caller learns of IME
 * actions only through onKeyboardAction.
 */
package ru.lorrolia.app.core.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.TextObfuscationMode
import androidx.compose.material3.OutlinedSecureTextField
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.design.LorroliaTypography

/**
 * Shared by both branches so that plain and password fields get identical 16dp corners.
 */
private val FieldShape = RoundedCornerShape(16.dp)

/**
 * Outlined single-line input field in the dark palette.
 *
 * With [isPassword] the input is hidden and the keyboard defaults to a password
 * layout with a Done action. The placeholder is shown only when non-empty.
 */
@Composable
public fun LorroliaTextField(
    state: TextFieldState,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    isPassword: Boolean = false,
    keyboardOptions: KeyboardOptions =
        if (isPassword) {
            // This default is computed from isPassword at the call site. A caller who passes its
            // own keyboardOptions replaces the whole choice, including the Done action.
            KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            )
        } else {
            // Plain fields get the default keyboard with no IME action preset.
            KeyboardOptions.Default
        },
    onKeyboardAction: KeyboardActionHandler? = null,
) {
    // Remembered so the same source survives recomposition. Whichever branch runs receives it, so
    // it is reused if isPassword toggles.
    val interactionSource = remember { MutableInteractionSource() }
    // Only text, container, cursor, border and placeholder colors are set here. Label, icon and
    // supporting-text colors keep their Material defaults.
    val colors =
        OutlinedTextFieldDefaults.colors(
            focusedTextColor = LorroliaColors.TextPrimary,
            unfocusedTextColor = LorroliaColors.TextPrimary,
            disabledTextColor = LorroliaColors.TextDisabled,
            focusedContainerColor = LorroliaColors.Surface,
            unfocusedContainerColor = LorroliaColors.Surface,
            disabledContainerColor = LorroliaColors.Surface,
            cursorColor = LorroliaColors.PrimaryBright,
            errorCursorColor = LorroliaColors.Error,
            focusedBorderColor = LorroliaColors.PrimaryBright,
            unfocusedBorderColor = LorroliaColors.Border,
            disabledBorderColor = LorroliaColors.Border.copy(alpha = 0.12f),
            errorBorderColor = LorroliaColors.Error,
            focusedPlaceholderColor = LorroliaColors.TextSecondary,
            unfocusedPlaceholderColor = LorroliaColors.TextSecondary,
        )
    // Null rather than an empty lambda, so an empty placeholder draws no placeholder slot at all.
    // For example, "Email" yields a Text that appears while the state holds no text.
    val placeholderSlot: (@Composable () -> Unit)? =
        if (placeholder.isEmpty()) {
            null
        } else {
            {
                // The color is also baked into the style, on top of the placeholder colors in the
                // color set above.
                Text(
                    text = placeholder,
                    style =
                        LorroliaTypography.bodyLarge.copy(
                            color = LorroliaColors.TextSecondary,
                        ),
                )
            }
        }
    val textStyle = LorroliaTypography.bodyLarge
    // Only a minimum is set, so larger text can make the field taller than 54dp.
    val fieldModifier =
        modifier
            .defaultMinSize(minHeight = 54.dp)
    if (isPassword) {
        // Hidden mode masks every character, without briefly revealing the last one typed.
        OutlinedSecureTextField(
            state = state,
            modifier = fieldModifier,
            textStyle = textStyle,
            placeholder = placeholderSlot,
            textObfuscationMode = TextObfuscationMode.Hidden,
            keyboardOptions = keyboardOptions,
            onKeyboardAction = onKeyboardAction,
            shape = FieldShape,
            colors = colors,
            interactionSource = interactionSource,
        )
    } else {
        // SingleLine keeps the input on one line and scrolls it horizontally instead of wrapping.
        // The field stays editable because readOnly is false.
        OutlinedTextField(
            state = state,
            modifier = fieldModifier,
            readOnly = false,
            textStyle = textStyle,
            placeholder = placeholderSlot,
            keyboardOptions = keyboardOptions,
            onKeyboardAction = onKeyboardAction,
            lineLimits = TextFieldLineLimits.SingleLine,
            shape = FieldShape,
            colors = colors,
            interactionSource = interactionSource,
        )
    }
}
