/*
 * Renders a two-stage login flow: a credentials form, then a one-time-code form, picked from the
 * `stage` of the view model's `uiState`. `AuthLoginScreen` owns the identifier, password and code
 * field states and reads their text only when a submit callback fires, passing plain strings to
 * `AuthViewModel`. Users the view model emits on `authenticated` are handed to
 * `finishAuthentication`, together with the password and code field states. System back and the
 * on-screen back links follow the stage: from the code form they return to credentials, and from
 * credentials they leave to the welcome screen. `AuthSubmitBlock` and `AuthLegalFooter` are layout
 * pieces shared by the two forms.
 */
package ru.lorrolia.app.feature.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.collectLatest
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.ui.components.LorroliaGlassCard
import ru.lorrolia.app.core.ui.components.LorroliaPrimaryButton
import ru.lorrolia.app.core.ui.components.LorroliaTextField
import ru.lorrolia.app.core.ui.components.LorroliaCheckboxRow
import ru.lorrolia.app.data.auth.AuthRepository
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.feature.auth.components.AccountLevelSelector
import ru.lorrolia.app.feature.auth.components.AccountLevelsSheet
import ru.lorrolia.app.feature.auth.components.AuthIdentifierField
import ru.lorrolia.app.feature.auth.components.AuthModeSegmentedControl
import ru.lorrolia.app.feature.auth.components.AuthPasswordField
import ru.lorrolia.app.feature.auth.components.AuthScreenBackground
import ru.lorrolia.app.feature.auth.components.LorroliaAuthLogo

/**
 * Entry composable for login. The view model is created through `AuthViewModel.Factory` from the
 * given repository unless a caller passes one in. The field states are remembered at this level
 * rather than in the stage composables, so they stay alive while the content switches between
 * credentials and code entry.
 */
@Composable
fun AuthLoginScreen(
    authRepository: AuthRepository,
    onBackToWelcome: () -> Unit,
    onOpenRegister: () -> Unit,
    onOpenForgotPassword: () -> Unit,
    onAuthenticated: (AuthUser) -> Unit,
    initialErrorMessage: String? = null,
    modifier: Modifier = Modifier,
    viewModel: AuthViewModel = viewModel(factory = AuthViewModel.Factory(authRepository)),
) {
    // Lifecycle-aware collection, so the state is only collected while the lifecycle is at least
    // STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val identifierState = rememberTextFieldState()
    val passwordState = rememberTextFieldState()
    val otpCodeState = rememberTextFieldState()
    // Local visibility flag for the account-levels sheet. It is kept here and not in the view
    // model, so it does not survive this composable leaving composition.
    var showLevelsInfo by remember { mutableStateOf(false) }

    // Intercepts system back for this screen. The `when` has a branch for each stage, so a new
    // stage needs its own back behaviour here.
    BackHandler {
        when (uiState.stage) {
            is AuthStage.OtpRequired -> viewModel.backToCredentials()
            AuthStage.Credentials -> onBackToWelcome()
        }
    }

    // Keyed on the message, so it runs on first composition and again whenever a different
    // `initialErrorMessage` arrives. A null value is passed through to the view model as is.
    LaunchedEffect(initialErrorMessage) {
        viewModel.consumeExternalError(initialErrorMessage)
    }

    // Keyed on the view model instance, so the collector starts once per view model and is not
    // restarted by recompositions. `collectLatest` cancels the handling of an earlier user if a
    // newer one arrives before that handling finishes.
    LaunchedEffect(viewModel) {
        viewModel.authenticated.collectLatest { user ->
            finishAuthentication(user, passwordState, otpCodeState, onAuthenticated)
        }
    }

    // Runs on first composition and on every stage change. It only acts when the stage is
    // `Credentials`, so a code typed earlier is dropped however the flow returned to credentials,
    // including view-model-driven returns.
    LaunchedEffect(uiState.stage) {
        if (uiState.stage is AuthStage.Credentials) {
            // Replaces the whole buffer, from 0 to the current length, with an empty string, which
            // empties the field.
            otpCodeState.edit { replace(0, length, "") }
        }
    }

    // Drawn before the stage content in the same scope, so the sheet can show over either form.
    if (showLevelsInfo) {
        AccountLevelsSheet(onDismiss = { showLevelsInfo = false })
    }

    // The subject is bound to `stage` so the `OtpRequired` branch can read `emailHint`. That
    // branch's back link clears the code before the stage change, so the field is empty at once
    // rather than only after the effect above runs.
    when (val stage = uiState.stage) {
        // `onContinue` reads the identifier and password text at click time, not at composition
        // time.
        AuthStage.Credentials -> AuthLoginHubContent(
            state = uiState,
            identifierState = identifierState,
            passwordState = passwordState,
            onBack = onBackToWelcome,
            onOpenRegister = onOpenRegister,
            onLevelSelected = viewModel::setAccountLevel,
            onTogglePassword = viewModel::togglePasswordVisible,
            onRememberMeChange = viewModel::setRememberMe,
            onForgotPassword = onOpenForgotPassword,
            onContinue = { viewModel.login(identifierState.text.toString(), passwordState.text.toString()) },
            onOpenLevelsInfo = { showLevelsInfo = true },
            modifier = modifier,
        )
        is AuthStage.OtpRequired -> AuthOtpContent(
            emailHint = stage.emailHint,
            otpState = otpCodeState,
            isLoading = uiState.isLoading,
            errorMessage = uiState.errorMessage,
            onBackToCredentials = {
                otpCodeState.edit { replace(0, length, "") }
                viewModel.backToCredentials()
            },
            onSubmit = { viewModel.verifyOtp(otpCodeState.text.toString()) },
            modifier = modifier,
        )
    }
}

/**
 * Credentials form. It holds no state of its own besides focus and scroll; every change is
 * reported through the callbacks.
 */
@Composable
private fun AuthLoginHubContent(
    state: AuthUiState,
    identifierState: TextFieldState,
    passwordState: TextFieldState,
    onBack: () -> Unit,
    onOpenRegister: () -> Unit,
    onLevelSelected: (AccountLevel) -> Unit,
    onTogglePassword: () -> Unit,
    onRememberMeChange: (Boolean) -> Unit,
    onForgotPassword: () -> Unit,
    onContinue: () -> Unit,
    onOpenLevelsInfo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    // Reading the field text in composition makes this recompute as the user types. Submission is
    // allowed only when `canSubmitLogin` accepts the level, identifier and password, and no
    // request is in flight.
    val canSubmit = canSubmitLogin(
        level = state.accountLevel,
        identifier = identifierState.text.toString(),
        password = passwordState.text.toString(),
    ) && !state.isLoading

    AuthScreenBackground(modifier.testTag("auth_login")) {
        // `BoxWithConstraints` supplies the `maxHeight` used below. The insets padding, keyboard
        // padding included, is applied first, so that height is the space left after system bars
        // and the keyboard.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // The minimum height is set before `verticalScroll`. Short content therefore fills the
            // visible area, and taller content, for example when the keyboard is open, scrolls
            // instead of being clipped.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .verticalScroll(scrollState)
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AuthBackLink(onClick = onBack)
                Spacer(modifier = Modifier.height(12.dp))
                LorroliaAuthLogo(logoWidth = 180.dp)
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = stringResource(R.string.auth_tagline),
                    color = LorroliaColors.TextSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
                Spacer(modifier = Modifier.height(12.dp))
                LorroliaGlassCard(modifier = Modifier.fillMaxWidth()) {
                    // The login tab is always shown as selected, and its click does nothing,
                    // because this screen is already the login mode.
                    AuthModeSegmentedControl(
                        isLoginSelected = true,
                        onLoginClick = {},
                        onRegisterClick = onOpenRegister,
                    )
                    Spacer(modifier = Modifier.height(18.dp))
                    // The level selector is locked while loading, so the level cannot change under
                    // a pending request.
                    AccountLevelSelector(
                        selected = state.accountLevel,
                        onSelected = onLevelSelected,
                        enabled = !state.isLoading,
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    // The placeholder follows the selected account level. The keyboard action
                    // moves focus down to the password field.
                    AuthIdentifierField(
                        state = identifierState,
                        placeholder = stringResource(
                            state.accountLevel.identifierPlaceholderRes(),
                        ),
                        onKeyboardAction = { focusManager.moveFocus(FocusDirection.Down) },
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // The keyboard action repeats the button's check, so the IME key cannot submit
                    // while the button is disabled or loading.
                    AuthPasswordField(
                        state = passwordState,
                        passwordVisible = state.passwordVisible,
                        onToggleVisibility = onTogglePassword,
                        onKeyboardAction = {
                            if (canSubmit) {
                                // Clearing focus first hides the keyboard before the request
                                // starts.
                                focusManager.clearFocus()
                                onContinue()
                            }
                        },
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LorroliaCheckboxRow(
                            checked = state.rememberMe,
                            onCheckedChange = onRememberMeChange,
                            text = stringResource(R.string.auth_remember_me),
                            enabled = !state.isLoading,
                            modifier = Modifier.weight(1f),
                            testTag = "auth_remember_me",
                        )
                        // The forgot-password link is shown only for `Level2` accounts.
                        if (state.accountLevel == AccountLevel.Level2) {
                            Text(
                                text = stringResource(R.string.auth_forgot_password),
                                color = LorroliaColors.PrimaryBright,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier
                                    .clickable(enabled = !state.isLoading, onClick = onForgotPassword)
                                    .padding(horizontal = 4.dp, vertical = 10.dp)
                                    .testTag("auth_forgot_password"),
                                textAlign = TextAlign.End,
                            )
                        }
                    }
                    // Null or blank messages take no space. The spacer is added only together with
                    // the text.
                    if (!state.errorMessage.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = state.errorMessage,
                            color = LorroliaColors.Error,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Spacer(modifier = Modifier.height(18.dp))
                    // `enabled` already includes the loading check; `isLoading` is passed
                    // separately only to show the spinner.
                    AuthSubmitBlock(
                        text = stringResource(R.string.auth_continue),
                        enabled = canSubmit,
                        isLoading = state.isLoading,
                        onClick = {
                            focusManager.clearFocus()
                            onContinue()
                        },
                        testTag = "auth_continue",
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Sets `showLevelsInfo` in the parent through `onOpenLevelsInfo`, which brings
                    // up `AccountLevelsSheet`.
                    Text(
                        text = stringResource(R.string.auth_levels_info_link),
                        color = LorroliaColors.PrimaryBright,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(
                                enabled = !state.isLoading,
                                onClick = onOpenLevelsInfo,
                            )
                            .testTag("auth_levels_info_link"),
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    AuthLegalFooter()
                }
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Code-entry form. It is stateless apart from focus and scroll, and public, unlike the credentials
 * form.
 */
@Composable
fun AuthOtpContent(
    emailHint: String?,
    otpState: TextFieldState,
    isLoading: Boolean,
    errorMessage: String?,
    onBackToCredentials: () -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    // The only check is that the code is not blank and nothing is loading. Length and digits are
    // not checked here.
    val canSubmit = otpState.text.isNotBlank() && !isLoading

    AuthScreenBackground(modifier.testTag("auth_otp")) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .verticalScroll(scrollState)
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // `onBackToCredentials` is the same callback used by the text link at the bottom
                // of the card.
                AuthBackLink(onClick = onBackToCredentials)
                Spacer(modifier = Modifier.height(20.dp))
                LorroliaAuthLogo(logoWidth = 180.dp)
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = stringResource(R.string.auth_otp_title),
                    color = LorroliaColors.TextPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(12.dp))
                LorroliaGlassCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = stringResource(R.string.auth_otp_subtitle),
                        color = LorroliaColors.TextSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // When the hint is null or blank, fixed fallback text is shown in its place.
                    Text(
                        text = emailHint?.takeIf { it.isNotBlank() } ?: "ваш email",
                        color = LorroliaColors.TextPrimary,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // `NumberPassword` brings up a digit keyboard. The Done action submits only
                    // under the same condition as the button.
                    LorroliaTextField(
                        state = otpState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("auth_otp_code"),
                        placeholder = stringResource(R.string.auth_otp_placeholder),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.NumberPassword,
                            imeAction = ImeAction.Done,
                        ),
                        onKeyboardAction = {
                            if (canSubmit) {
                                focusManager.clearFocus()
                                onSubmit()
                            }
                        },
                    )
                    // Shown only for non-blank messages, the same as in the credentials form.
                    if (!errorMessage.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = errorMessage,
                            color = LorroliaColors.Error,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Spacer(modifier = Modifier.height(18.dp))
                    AuthSubmitBlock(
                        text = stringResource(R.string.auth_otp_confirm),
                        enabled = canSubmit,
                        isLoading = isLoading,
                        onClick = {
                            focusManager.clearFocus()
                            onSubmit()
                        },
                        testTag = "auth_otp_submit",
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Disabled while loading, so the user cannot leave the code stage during
                    // verification.
                    Text(
                        text = stringResource(R.string.auth_otp_back),
                        color = LorroliaColors.PrimaryBright,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(
                                enabled = !isLoading,
                                onClick = onBackToCredentials,
                            ),
                    )
                }
            }
        }
    }
}

/**
 * Full-width primary button, with a progress spinner below it while `isLoading` is true. The
 * button's `enabled` is not tied to `isLoading` here, so callers must fold loading into `enabled`
 * themselves.
 */
@Composable
private fun AuthSubmitBlock(
    text: String,
    enabled: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
    testTag: String,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        LorroliaPrimaryButton(
            text = text,
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(testTag),
        )
        if (isLoading) {
            Spacer(modifier = Modifier.height(12.dp))
            // `align` overrides the column's start alignment for the spinner only, which centres
            // it under the button.
            CircularProgressIndicator(
                modifier = Modifier
                    .size(28.dp)
                    .align(Alignment.CenterHorizontally),
                color = LorroliaColors.PrimaryBright,
                strokeWidth = 3.dp,
            )
        }
    }
}

/**
 * Builds the legal notice from four string resources joined by single spaces. It is shown as one
 * plain `Text`, so no part of it is clickable on its own.
 */
@Composable
private fun AuthLegalFooter() {
    // `buildString` takes an inline lambda, so the composable `stringResource` calls are allowed
    // inside it. The strings are looked up again on each recomposition.
    val legalLine = buildString {
        append(stringResource(R.string.auth_legal_prefix))
        append(" ")
        append(stringResource(R.string.auth_legal_terms))
        append(" ")
        append(stringResource(R.string.auth_legal_and))
        append(" ")
        append(stringResource(R.string.auth_legal_privacy))
    }
    // The secondary text colour at 0.9 alpha makes the footer slightly fainter than other
    // secondary text.
    Text(
        text = legalLine,
        color = LorroliaColors.TextSecondary.copy(alpha = 0.9f),
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}
