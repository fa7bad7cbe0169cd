/*
 * Provides the sign-in form's text inputs: an identifier field and a password field that share one
 * look. The identifier field hands its setup to a private outlined wrapper, while the password
 * field builds a secure outlined field directly and adds a visibility toggle. Both take a hoisted
 * TextFieldState, so the caller owns the typed text and reads it from that state. Both also take
 * their colors from fieldColors and their outline from FieldShape, so changing either one restyles
 * both fields together.
 */
package ru.lorrolia.app.feature.auth.components

import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.TextObfuscationMode
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedSecureTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.design.LorroliaTypography

/**
 * Single-line input with the email keyboard and a Next action. The test tag goes on the caller's
 * modifier before the wrapper adds width and height, so tests find it by "auth_identifier" or by
 * the tag the caller passes.
 */
@Composable
fun AuthIdentifierField(
    state: TextFieldState,
    placeholder: String,
    onKeyboardAction: KeyboardActionHandler,
    modifier: Modifier = Modifier,
    testTag: String = "auth_identifier",
) {
    AuthOutlinedField(
        state = state,
        placeholder = placeholder,
        leadingIcon = Icons.Filled.Person,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
        onKeyboardAction = onKeyboardAction,
        modifier = modifier.testTag(testTag),
    )
}

/**
 * Visibility is hoisted: the field only shows passwordVisible and never changes it, so
 * onToggleVisibility must flip the caller's flag or the eye button does nothing. When
 * passwordVisible is true, the text is shown in clear, the icon is ic_visibility_off and its label
 * is the hide string. When it is false, the text is obscured and the field shows ic_visibility
 * with the show label.
 */
@Composable
fun AuthPasswordField(
    state: TextFieldState,
    passwordVisible: Boolean,
    onToggleVisibility: () -> Unit,
    onKeyboardAction: KeyboardActionHandler,
    modifier: Modifier = Modifier,
    testTag: String = "auth_password",
    placeholder: String? = null,
) {
    val colors = fieldColors()
    // Only null falls back to the resource string; an empty string is used as given and shows no
    // placeholder.
    val placeholderText =
        placeholder ?: stringResource(R.string.auth_password_placeholder)
    // The Done action goes to onKeyboardAction, which receives the default action and decides
    // whether to run it, so submitting on Done is up to the caller.
    OutlinedSecureTextField(
        state = state,
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 54.dp)
            .testTag(testTag),
        textStyle = LorroliaTypography.bodyLarge,
        placeholder = {
            Text(
                text = placeholderText,
                style = LorroliaTypography.bodyLarge.copy(color = LorroliaColors.TextSecondary),
            )
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = LorroliaColors.TextSecondary,
            )
        },
        trailingIcon = {
            IconButton(onClick = onToggleVisibility) {
                // The description follows the state, so screen readers announce what pressing the
                // button will do next.
                Icon(
                    painter = painterResource(
                        if (passwordVisible) R.drawable.ic_visibility_off else R.drawable.ic_visibility,
                    ),
                    contentDescription =
                        stringResource(
                            if (passwordVisible) R.string.auth_hide_password else R.string.auth_show_password,
                        ),
                    tint = LorroliaColors.TextSecondary,
                )
            }
        },
        textObfuscationMode =
            if (passwordVisible) TextObfuscationMode.Visible else TextObfuscationMode.Hidden,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        onKeyboardAction = onKeyboardAction,
        shape = FieldShape,
        colors = colors,
    )
}

/**
 * Shared body for plain text inputs: it fills the parent's width, is at least 54 dp tall but may
 * grow, and is held to one line. The leading icon has no content description, so accessibility
 * services treat it as decorative.
 */
@Composable
private fun AuthOutlinedField(
    state: TextFieldState,
    placeholder: String,
    leadingIcon: ImageVector,
    keyboardOptions: KeyboardOptions,
    onKeyboardAction: KeyboardActionHandler,
    modifier: Modifier = Modifier,
) {
    val colors = fieldColors()

    OutlinedTextField(
        state = state,
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 54.dp),
        textStyle = LorroliaTypography.bodyLarge,
        placeholder = {
            Text(
                text = placeholder,
                style = LorroliaTypography.bodyLarge.copy(color = LorroliaColors.TextSecondary),
            )
        },
        leadingIcon = {
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = LorroliaColors.TextSecondary,
            )
        },
        keyboardOptions = keyboardOptions,
        onKeyboardAction = onKeyboardAction,
        lineLimits = TextFieldLineLimits.SingleLine,
        shape = FieldShape,
        colors = colors,
    )
}

/**
 * Text and container colors stay the same whether or not the field has focus, so only the border
 * shows focus: PrimaryBright when focused, Border otherwise, and Border at 12% alpha when
 * disabled.
 */
@Composable
private fun fieldColors(): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedTextColor = LorroliaColors.TextPrimary,
        unfocusedTextColor = LorroliaColors.TextPrimary,
        disabledTextColor = LorroliaColors.TextDisabled,
        focusedContainerColor = LorroliaColors.Surface,
        unfocusedContainerColor = LorroliaColors.Surface,
        disabledContainerColor = LorroliaColors.Surface,
        cursorColor = LorroliaColors.PrimaryBright,
        focusedBorderColor = LorroliaColors.PrimaryBright,
        unfocusedBorderColor = LorroliaColors.Border,
        disabledBorderColor = LorroliaColors.Border.copy(alpha = 0.12f),
        focusedPlaceholderColor = LorroliaColors.TextSecondary,
        unfocusedPlaceholderColor = LorroliaColors.TextSecondary,
        focusedLeadingIconColor = LorroliaColors.TextSecondary,
        unfocusedLeadingIconColor = LorroliaColors.TextSecondary,
        focusedTrailingIconColor = LorroliaColors.TextSecondary,
        unfocusedTrailingIconColor = LorroliaColors.TextSecondary,
    )

/**
 * 16 dp corners used by both fields so their outlines match.
 */
private val FieldShape = RoundedCornerShape(16.dp)
