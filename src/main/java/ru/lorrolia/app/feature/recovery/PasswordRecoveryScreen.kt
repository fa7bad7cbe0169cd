/*
 * Drives a four-stage password recovery flow in Jetpack Compose: email entry, code entry, new
 * password, and a success screen. The top-level composable collects PasswordRecoveryUiState from
 * PasswordRecoveryViewModel and shows one private content composable for the current
 * RecoveryStage. The text of all four input fields stays in this composable as TextFieldState, not
 * in the view model. Input reaches the view model only as plain strings passed to start,
 * verifyCode and confirmPassword, and the screen clears field text itself whenever the stage moves
 * back or ends. All stages share one scrolling, inset-aware layout, and each submit button goes
 * through RecoverySubmitBlock, which adds a spinner while isLoading is true.
 */
package ru.lorrolia.app.feature.recovery

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.ui.components.LorroliaGlassCard
import ru.lorrolia.app.core.ui.components.LorroliaPrimaryButton
import ru.lorrolia.app.core.ui.components.LorroliaTextField
import ru.lorrolia.app.data.auth.AuthRepository
import ru.lorrolia.app.feature.auth.AuthBackLink
import ru.lorrolia.app.feature.auth.components.AuthIdentifierField
import ru.lorrolia.app.feature.auth.components.AuthPasswordField
import ru.lorrolia.app.feature.auth.components.AuthScreenBackground
import ru.lorrolia.app.feature.auth.components.LorroliaAuthLogo

/**
 * Entry point for the flow. The default viewModel argument is resolved through the current
 * ViewModelStoreOwner, so the Factory built from authRepository is used only when no
 * PasswordRecoveryViewModel exists yet for that owner. A later call with a different repository
 * gets the existing instance. onBackToLogin is the only way this screen leaves the flow.
 */
@Composable
fun PasswordRecoveryScreen(
    authRepository: AuthRepository,
    onBackToLogin: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: PasswordRecoveryViewModel = viewModel(
        factory = PasswordRecoveryViewModel.Factory(authRepository),
    ),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so stage,
    // loading and error changes made in the background show up on return.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The four field states are created here, above the stage switch, so their text outlives a
    // stage's content composable leaving composition, and rememberTextFieldState also saves it
    // across configuration changes. Because the view model never holds this text, every field
    // reset has to be done on these objects.
    val emailState = rememberTextFieldState()
    val otpState = rememberTextFieldState()
    val passwordState = rememberTextFieldState()
    val confirmState = rememberTextFieldState()

    // Back steps through the flow; from the first and the last stage it returns to login.
    BackHandler {
        // The stage comes from the latest collected state, so the handler acts on whatever stage
        // is on screen when Back is pressed.
        when (uiState.stage) {
            RecoveryStage.Entry,
            RecoveryStage.Success,
            -> onBackToLogin()

            is RecoveryStage.CodeRequired -> {
                // The code is wiped before the view model is told, so a later return to this stage
                // starts with an empty code field; the email field keeps what was typed.
                otpState.edit { replace(0, length, "") }
                viewModel.backFromCode()
            }

            // From NewPassword, Back wipes both password fields and then calls the same
            // backFromCode as the code stage; the view model decides which stage follows.
            RecoveryStage.NewPassword -> {
                passwordState.edit { replace(0, length, "") }
                confirmState.edit { replace(0, length, "") }
                viewModel.backFromCode()
            }
        }
    }

    // Keyed on the stage, so this block runs on first composition and again on every stage change,
    // but not on loading or error changes. It covers stage changes made inside the view model,
    // where the Back paths above never run.
    LaunchedEffect(uiState.stage) {
        // Reaching Entry drops the code and both passwords but keeps the email, so the same
        // address can be sent again. On first composition the fields are still empty and these
        // edits change nothing.
        if (uiState.stage is RecoveryStage.Entry) {
            otpState.edit { replace(0, length, "") }
            passwordState.edit { replace(0, length, "") }
            confirmState.edit { replace(0, length, "") }
        }

        // After a successful reset the new password and the code are cleared from the field
        // states, even though the success screen shows none of them.
        if (uiState.stage is RecoveryStage.Success) {
            passwordState.edit { replace(0, length, "") }
            confirmState.edit { replace(0, length, "") }
            otpState.edit { replace(0, length, "") }
        }
    }

    // stage is captured once so the smart cast to CodeRequired gives access to emailHint.
    when (val stage = uiState.stage) {
        RecoveryStage.Entry -> {
            // onContinue reads the field text when it is called, not when it is composed, so the
            // latest typed email is what gets sent.
            RecoveryEntryContent(
                state = uiState,
                emailState = emailState,
                onBack = onBackToLogin,
                onContinue = { viewModel.start(emailState.text.toString()) },
                modifier = modifier,
            )
        }

        is RecoveryStage.CodeRequired -> {
            // The top back link and the change-address link both run this onBack, which clears the
            // code the same way system Back does. Resend passes no code and leaves the field
            // content as it is.
            RecoveryOtpContent(
                emailHint = stage.emailHint,
                otpState = otpState,
                isLoading = uiState.isLoading,
                errorMessage = uiState.errorMessage,
                onBack = {
                    otpState.edit { replace(0, length, "") }
                    viewModel.backFromCode()
                },
                onSubmit = { viewModel.verifyCode(otpState.text.toString()) },
                onResend = viewModel::resendCode,
                modifier = modifier,
            )
        }

        // The screen only gates Save through canSubmitNewPassword. Both raw strings are passed
        // unchanged to confirmPassword.
        RecoveryStage.NewPassword -> {
            RecoveryNewPasswordContent(
                state = uiState,
                passwordState = passwordState,
                confirmState = confirmState,
                onBack = {
                    passwordState.edit { replace(0, length, "") }
                    confirmState.edit { replace(0, length, "") }
                    viewModel.backFromCode()
                },
                onTogglePassword = viewModel::togglePasswordVisible,
                onToggleConfirm = viewModel::toggleConfirmPasswordVisible,
                onSave = {
                    viewModel.confirmPassword(
                        passwordState.text.toString(),
                        confirmState.text.toString(),
                    )
                },
                modifier = modifier,
            )
        }

        // Success offers only the button back to login; system Back does the same through the
        // handler above.
        RecoveryStage.Success -> {
            RecoverySuccessContent(
                onBackToLogin = onBackToLogin,
                modifier = modifier,
            )
        }
    }
}

/**
 * Email stage. It reads uiState only for isLoading and errorMessage, and submits through
 * onContinue, which the caller binds to viewModel.start with the field text.
 */
@Composable
private fun RecoveryEntryContent(
    state: PasswordRecoveryUiState,
    emailState: TextFieldState,
    onBack: () -> Unit,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusManager = LocalFocusManager.current
    val scroll = rememberScrollState()
    // This is read during composition, so typing recomposes this content and updates the button.
    // Example: while a start request is loading, canSubmit is false even for a valid address, so
    // neither the button nor the IME action can send a second request.
    val canSubmit = canSubmitRecoveryEmail(emailState.text.toString()) && !state.isLoading

    // The test tag sits on the outer background so UI tests can tell which stage is showing; each
    // stage uses its own tag.
    AuthScreenBackground(modifier = modifier.testTag("password_recovery")) {
        // BoxWithConstraints supplies maxHeight, the space left after status bar, navigation bar
        // and keyboard insets, to the column below.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // heightIn(min = maxHeight) comes before verticalScroll. The column therefore fills at
            // least the visible area but can grow and scroll when the keyboard shrinks the space.
            // Padding placed after the scroll modifier applies inside the scrolling content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .verticalScroll(scroll)
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AuthBackLink(
                    onClick = onBack,
                )

                Spacer(modifier = Modifier.height(20.dp))

                LorroliaAuthLogo(
                    logoWidth = 180.dp,
                )

                Spacer(modifier = Modifier.height(12.dp))

                Text(
                    text = stringResource(R.string.auth_recovery_title),
                    color = LorroliaColors.TextPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center,
                )

                Spacer(modifier = Modifier.height(12.dp))

                LorroliaGlassCard(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = stringResource(R.string.auth_recovery_desc),
                        color = LorroliaColors.TextSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // The IME Done action checks canSubmit again because the keyboard can fire it
                    // while the button is disabled. Focus is cleared first so the keyboard hides
                    // before the request starts.
                    val onDone = KeyboardActionHandler {
                        if (canSubmit) {
                            focusManager.clearFocus()
                            onContinue()
                        }
                    }

                    AuthIdentifierField(
                        state = emailState,
                        placeholder = stringResource(R.string.auth_recovery_email_placeholder),
                        onKeyboardAction = onDone,
                        testTag = "password_recovery_identifier",
                    )

                    // Null and blank messages are treated alike, so an empty error string adds no
                    // gap.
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

                    // A tap takes the same clear-focus-then-continue path as the IME action.
                    // enabled is canSubmit, so the click path needs no extra check.
                    RecoverySubmitBlock(
                        text = stringResource(R.string.auth_recovery_send_code),
                        enabled = canSubmit,
                        isLoading = state.isLoading,
                        onClick = {
                            focusManager.clearFocus()
                            onContinue()
                        },
                        testTag = "password_recovery_continue",
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // This link is disabled while loading, so the user cannot leave mid-request
                    // through it. It calls the same onBack as the back link at the top.
                    Text(
                        text = stringResource(R.string.auth_recovery_back_to_login),
                        color = LorroliaColors.PrimaryBright,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !state.isLoading, onClick = onBack)
                            .testTag("password_recovery_back_to_login"),
                    )
                }
            }
        }
    }
}

/**
 * Code stage. Unlike the other stages, it takes the state pieces as separate parameters, and
 * emailHint comes from the CodeRequired stage itself.
 */
@Composable
private fun RecoveryOtpContent(
    emailHint: String?,
    otpState: TextFieldState,
    isLoading: Boolean,
    errorMessage: String?,
    onBack: () -> Unit,
    onSubmit: () -> Unit,
    onResend: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusManager = LocalFocusManager.current
    val scroll = rememberScrollState()
    // Same gating as the email stage, with canSubmitRecoveryCode deciding which code text enables
    // submission and isLoading forcing false during any request.
    val canSubmit = canSubmitRecoveryCode(otpState.text.toString()) && !isLoading

    AuthScreenBackground(modifier = modifier.testTag("password_recovery_otp")) {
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
                    .verticalScroll(scroll)
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AuthBackLink(
                    onClick = onBack,
                )

                Spacer(modifier = Modifier.height(20.dp))

                LorroliaAuthLogo(
                    logoWidth = 180.dp,
                )

                Spacer(modifier = Modifier.height(12.dp))

                Text(
                    text = stringResource(R.string.auth_recovery_otp_title),
                    color = LorroliaColors.TextPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center,
                )

                Spacer(modifier = Modifier.height(12.dp))

                LorroliaGlassCard(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = stringResource(R.string.auth_recovery_otp_subtitle),
                        color = LorroliaColors.TextSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    // The hint line appears only for a non-blank emailHint, which is passed as the
                    // format argument of the auth_recovery_otp_hint resource.
                    if (!emailHint.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.auth_recovery_otp_hint, emailHint),
                            color = LorroliaColors.TextPrimary,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // The keyboard submit repeats the canSubmit check, matching the button, so an
                    // incomplete code or a running request blocks it.
                    val onDone = KeyboardActionHandler {
                        if (canSubmit) {
                            focusManager.clearFocus()
                            onSubmit()
                        }
                    }

                    // NumberPassword asks for a digit keyboard and masks the typed code. Done is
                    // wired to onDone, so the keyboard submit follows the same gate as the button.
                    LorroliaTextField(
                        state = otpState,
                        placeholder = stringResource(R.string.auth_otp_placeholder),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("password_recovery_otp_code"),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.NumberPassword,
                            imeAction = ImeAction.Done,
                        ),
                        onKeyboardAction = onDone,
                    )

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

                    RecoverySubmitBlock(
                        text = stringResource(R.string.auth_recovery_otp_submit),
                        enabled = canSubmit,
                        isLoading = isLoading,
                        onClick = {
                            focusManager.clearFocus()
                            onSubmit()
                        },
                        testTag = "password_recovery_otp_submit",
                    )

                    Spacer(modifier = Modifier.height(14.dp))

                    // Resend is disabled while any request is loading, so it cannot overlap
                    // verification, and it leaves the typed code untouched.
                    Text(
                        text = stringResource(R.string.auth_recovery_otp_resend),
                        color = LorroliaColors.PrimaryBright,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isLoading, onClick = onResend),
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // Changing the address goes back through onBack, which clears the code before
                    // calling backFromCode.
                    Text(
                        text = stringResource(R.string.auth_recovery_otp_change),
                        color = LorroliaColors.PrimaryBright,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isLoading, onClick = onBack),
                    )
                }
            }
        }
    }
}

/**
 * Password stage. Each field's visibility lives in the view model as passwordVisible and
 * confirmPasswordVisible and is toggled separately, while the text stays in the two field states
 * owned by the caller.
 */
@Composable
private fun RecoveryNewPasswordContent(
    state: PasswordRecoveryUiState,
    passwordState: TextFieldState,
    confirmState: TextFieldState,
    onBack: () -> Unit,
    onTogglePassword: () -> Unit,
    onToggleConfirm: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusManager = LocalFocusManager.current
    val scroll = rememberScrollState()
    // Both strings go to canSubmitNewPassword on every recomposition, so editing either field
    // re-evaluates the button.
    val canSubmit = canSubmitNewPassword(
        passwordState.text.toString(),
        confirmState.text.toString(),
    ) && !state.isLoading

    AuthScreenBackground(modifier = modifier.testTag("password_recovery_new_password")) {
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
                    .verticalScroll(scroll)
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AuthBackLink(
                    onClick = onBack,
                )

                Spacer(modifier = Modifier.height(20.dp))

                LorroliaAuthLogo(
                    logoWidth = 180.dp,
                )

                Spacer(modifier = Modifier.height(12.dp))

                Text(
                    text = stringResource(R.string.auth_recovery_new_password_title),
                    color = LorroliaColors.TextPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center,
                )

                Spacer(modifier = Modifier.height(12.dp))

                LorroliaGlassCard(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = stringResource(R.string.auth_recovery_new_password_desc),
                        color = LorroliaColors.TextSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // This field's keyboard action only moves focus down to the confirm field and
                    // never submits, so Save can come only from the confirm field or the button.
                    AuthPasswordField(
                        state = passwordState,
                        placeholder = stringResource(R.string.auth_recovery_new_password_placeholder),
                        passwordVisible = state.passwordVisible,
                        onToggleVisibility = onTogglePassword,
                        onKeyboardAction = KeyboardActionHandler { focusManager.moveFocus(FocusDirection.Down) },
                        testTag = "password_recovery_new_password",
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // The handler checks canSubmit before saving, so pressing Done with mismatched
                    // or incomplete input, or during loading, does nothing.
                    val onDone = KeyboardActionHandler {
                        if (canSubmit) {
                            focusManager.clearFocus()
                            onSave()
                        }
                    }

                    // The confirm field's Done is the only keyboard path that saves.
                    AuthPasswordField(
                        state = confirmState,
                        placeholder = stringResource(R.string.auth_recovery_confirm_password_placeholder),
                        passwordVisible = state.confirmPasswordVisible,
                        onToggleVisibility = onToggleConfirm,
                        onKeyboardAction = onDone,
                        testTag = "password_recovery_confirm_password",
                    )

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

                    RecoverySubmitBlock(
                        text = stringResource(R.string.auth_recovery_save_password),
                        enabled = canSubmit,
                        isLoading = state.isLoading,
                        onClick = {
                            focusManager.clearFocus()
                            onSave()
                        },
                        testTag = "password_recovery_save",
                    )
                }
            }
        }
    }
}

/**
 * Final stage. It has no back link and no input; both the button and system Back return through
 * onBackToLogin.
 */
@Composable
private fun RecoverySuccessContent(
    onBackToLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AuthScreenBackground(modifier = modifier.testTag("password_recovery_success")) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // With the minimum height equal to maxHeight, Arrangement.Center puts the logo and
            // card in the vertical middle of the screen. The scroll state is remembered inline
            // because nothing else reads it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                LorroliaAuthLogo(
                    logoWidth = 180.dp,
                )

                Spacer(modifier = Modifier.height(16.dp))

                LorroliaGlassCard(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = stringResource(R.string.auth_recovery_success_title),
                        color = LorroliaColors.TextPrimary,
                        style = MaterialTheme.typography.headlineSmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    Text(
                        text = stringResource(R.string.auth_recovery_success_body),
                        color = LorroliaColors.TextSecondary,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    Spacer(modifier = Modifier.height(20.dp))

                    // This button shares the password_recovery_back_to_login tag with the entry
                    // stage's text link. The two are never composed together because they belong
                    // to different stages.
                    LorroliaPrimaryButton(
                        text = stringResource(R.string.auth_recovery_success_login),
                        onClick = onBackToLogin,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("password_recovery_back_to_login"),
                    )
                }
            }
        }
    }
}

/**
 * Submit button shared by the three input stages. The caller decides enabled, which in each stage
 * already includes !isLoading; the block itself only adds a progress indicator while loading.
 */
@Composable
private fun RecoverySubmitBlock(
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

        // The spinner goes below the button instead of replacing it, so loading grows the block by
        // 12 dp of space plus the 28 dp indicator. Its align overrides the column's Start
        // alignment to center it.
        if (isLoading) {
            Spacer(modifier = Modifier.height(12.dp))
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
