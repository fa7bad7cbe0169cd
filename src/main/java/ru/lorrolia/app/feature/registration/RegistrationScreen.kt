/*
 * Renders the registration flow as one of three screens picked by the view model's stage: the
 * account form, the email code entry and the success view. The email, password and code holders
 * are remembered at the top, so typed text survives moving between stages. Stage changes, back
 * presses and authenticated emissions clear the password and code holders. The private content
 * composables are stateless: they draw from the passed state and report user actions through
 * lambdas that end in view-model calls. All three share one layout of background, inset-padded
 * scrolling column and a submit block that shows a spinner while a request runs.
 */
package ru.lorrolia.app.feature.registration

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.collectLatest
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.ui.components.LorroliaGlassCard
import ru.lorrolia.app.core.ui.components.LorroliaPrimaryButton
import ru.lorrolia.app.core.ui.components.LorroliaTextField
import ru.lorrolia.app.data.auth.AuthRepository
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.feature.auth.AccountLevel
import ru.lorrolia.app.feature.auth.AuthBackLink
import ru.lorrolia.app.feature.auth.components.AccountLevelSelector
import ru.lorrolia.app.feature.auth.components.AccountLevelsSheet
import ru.lorrolia.app.feature.auth.components.AuthIdentifierField
import ru.lorrolia.app.feature.auth.components.AuthModeSegmentedControl
import ru.lorrolia.app.feature.auth.components.AuthPasswordField
import ru.lorrolia.app.feature.auth.components.AuthScreenBackground
import ru.lorrolia.app.feature.auth.components.LorroliaAuthLogo

/**
 * Entry composable for registration. The default view model comes from viewModel() with a factory
 * built on authRepository. The factory is used only when the current ViewModelStoreOwner has no
 * instance yet, so recompositions and configuration changes reuse the same view model.
 */
@Composable
fun RegistrationScreen(
    authRepository: AuthRepository,
    onBackToWelcome: () -> Unit,
    onOpenLogin: () -> Unit,
    onAuthenticated: (AuthUser) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: RegistrationViewModel =
        viewModel(factory = RegistrationViewModel.Factory(authRepository)),
) {
    // Lifecycle-aware collection pauses while the screen is below STARTED. Every branch below
    // reads this one snapshot, so stage, loading and error always come from the same state value.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The holders live here rather than inside the stage composables. Their text therefore
    // persists when the form is swapped for the code screen and back. rememberTextFieldState also
    // saves the text across activity recreation.
    val emailState = rememberTextFieldState()
    val passwordState = rememberTextFieldState()
    // A single code holder is reused for every visit to the code stage, which is why the back
    // paths and the stage effect below empty it.
    val otpState = rememberTextFieldState()
    // Purely local flag for the levels sheet, held with plain remember. It is not saved, so the
    // sheet closes if the activity is recreated.
    var showLevelsInfo by remember { mutableStateOf(false) }

    // Enabled unconditionally, so system back never falls through to the default dispatcher while
    // this screen is shown. The current stage decides the outcome: from the code stage it returns
    // to the form, from the form it leaves to welcome, and on success it is swallowed, leaving the
    // button as the only way forward.
    BackHandler(enabled = true) {
        when (state.stage) {
            is RegistrationStage.EmailOtpRequired -> {
                // The code is emptied before backToForm so a stale code is not shown on the next
                // trip to the code stage. The stage effect clears it again once the stage becomes
                // Form.
                otpState.edit { replace(0, length, "") }
                viewModel.backToForm()
            }
            RegistrationStage.Form -> onBackToWelcome()
            is RegistrationStage.Success -> Unit
        }
    }

    // Keyed on the view model, so collection starts once per instance and restarts only if a
    // different instance is passed. Each authenticated emission goes to the collector built from
    // the password holder, the code holder and onAuthenticated. collectLatest cancels a
    // still-running handler when a newer value arrives.
    LaunchedEffect(viewModel) {
        viewModel.authenticated.collectLatest(
            ClearRegistrationFieldsAndAuthenticate(passwordState, otpState, onAuthenticated),
        )
    }

    // Clear entered codes and passwords once they are no longer needed for the current stage.
    LaunchedEffect(state.stage) {
        // Runs on first composition and again whenever the stage value changes, judged by
        // equality. Returning to Form clears only the code and keeps the password, so the user can
        // resubmit without retyping. Entering the code stage clears nothing.
        if (state.stage is RegistrationStage.Form) {
            otpState.edit { replace(0, length, "") }
        }
        // On success both secrets are dropped, while the email holder keeps its text.
        if (state.stage is RegistrationStage.Success) {
            passwordState.edit { replace(0, length, "") }
            otpState.edit { replace(0, length, "") }
        }
    }

    // The sheet is drawn alongside whichever stage content is active. It can only be opened from
    // the form's link, and dismissing it resets the flag.
    if (showLevelsInfo) {
        AccountLevelsSheet(onDismiss = { showLevelsInfo = false })
    }

    // Binding the stage to a local lets each branch smart-cast it and read stage-specific data
    // such as the email or the user.
    when (val stage = state.stage) {
        is RegistrationStage.Success -> RegistrationSuccessContent(
            user = stage.user,
            isLevel1 = stage.isLevel1,
            isLoading = state.isLoading,
            errorMessage = state.errorMessage,
            onOpenLorrolia = viewModel::openLorrolia,
            modifier = modifier,
        )
        is RegistrationStage.EmailOtpRequired -> RegistrationOtpContent(
            email = stage.email,
            otpState = otpState,
            isLoading = state.isLoading,
            errorMessage = state.errorMessage,
            onBackToForm = {
                otpState.edit { replace(0, length, "") }
                viewModel.backToForm()
            },
            onSubmit = { viewModel.verifyEmailCode(otpState.text.toString()) },
            modifier = modifier,
        )
        // onContinue reads both holders at click time, so the latest typed text is sent. The email
        // holder's text is passed whatever level is selected, even when the email field is not
        // shown.
        RegistrationStage.Form -> RegistrationHubContent(
            state = state,
            emailState = emailState,
            passwordState = passwordState,
            onBack = onBackToWelcome,
            onOpenLogin = onOpenLogin,
            onLevelSelected = viewModel::setAccountLevel,
            onTogglePassword = viewModel::togglePasswordVisible,
            onContinue = {
                viewModel.register(
                    email = emailState.text.toString(),
                    password = passwordState.text.toString(),
                )
            },
            onOpenLevelsInfo = { showLevelsInfo = true },
            modifier = modifier,
        )
    }
}

/**
 * The form stage. It takes the holders and callbacks and keeps no state of its own apart from
 * focus and scroll.
 */
@Composable
private fun RegistrationHubContent(
    state: RegistrationUiState,
    emailState: TextFieldState,
    passwordState: TextFieldState,
    onBack: () -> Unit,
    onOpenLogin: () -> Unit,
    onLevelSelected: (AccountLevel) -> Unit,
    onTogglePassword: () -> Unit,
    onContinue: () -> Unit,
    onOpenLevelsInfo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    // Reading the holders' text during composition subscribes this composable to edits. Each
    // keystroke therefore re-evaluates the check, and the button and keyboard action follow it.
    // Adding !isLoading blocks a second submit while a request is in flight.
    val canSubmit = canSubmitRegistration(
        level = state.accountLevel,
        email = emailState.text.toString(),
        password = passwordState.text.toString(),
    ) && !state.isLoading

    AuthScreenBackground(
        modifier = modifier.testTag("auth_register"),
    ) {
        // BoxWithConstraints supplies maxHeight after the status bar, navigation bar and keyboard
        // insets are removed. The column below uses it as its minimum height.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // heightIn comes before verticalScroll, so the scroll container is at least one screen
            // tall and overflow scrolls. Because padding comes after verticalScroll, it sits
            // inside the scrolled content and moves with it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .verticalScroll(scrollState)
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AuthBackLink(onClick = onBack)
                Spacer(modifier = Modifier.height(12.dp))
                LorroliaAuthLogo(logoWidth = 180.dp)
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = stringResource(R.string.auth_tagline),
                    color = LorroliaColors.TextSecondary,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
                Spacer(modifier = Modifier.height(12.dp))
                LorroliaGlassCard(modifier = Modifier.fillMaxWidth()) {
                    // This screen is the register mode, so its segment click does nothing.
                    // Choosing login hands off through onOpenLogin.
                    AuthModeSegmentedControl(
                        isLoginSelected = false,
                        onLoginClick = onOpenLogin,
                        onRegisterClick = {},
                    )
                    Spacer(modifier = Modifier.height(18.dp))
                    // Disabled while loading, so the level cannot change between a submit and its
                    // result.
                    AccountLevelSelector(
                        selected = state.accountLevel,
                        onSelected = onLevelSelected,
                        enabled = !state.isLoading,
                        testTag = "registration_level_selector",
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    // The email field exists only for Level2. Its keyboard action moves focus down
                    // to the password field.
                    if (state.accountLevel == AccountLevel.Level2) {
                        AuthIdentifierField(
                            state = emailState,
                            placeholder = stringResource(R.string.auth_register_email_placeholder),
                            onKeyboardAction = { focusManager.moveFocus(FocusDirection.Down) },
                            testTag = "registration_email",
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                    // The keyboard action uses the same canSubmit gate as the button. Clearing
                    // focus first hides the keyboard before the request starts.
                    AuthPasswordField(
                        state = passwordState,
                        passwordVisible = state.passwordVisible,
                        onToggleVisibility = onTogglePassword,
                        onKeyboardAction = {
                            if (canSubmit) {
                                focusManager.clearFocus()
                                onContinue()
                            }
                        },
                        testTag = "registration_password",
                    )
                    // The property is copied into a local so the null-or-blank check smart-casts
                    // it to String for Text.
                    val error = state.errorMessage
                    if (!error.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = error,
                            color = LorroliaColors.Error,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Spacer(modifier = Modifier.height(18.dp))
                    // Tapping the button clears focus and then submits. Disabling comes entirely
                    // from canSubmit, which already includes the loading flag.
                    RegistrationSubmitBlock(
                        text = stringResource(R.string.auth_continue),
                        canSubmit = canSubmit,
                        isLoading = state.isLoading,
                        onClick = {
                            focusManager.clearFocus()
                            onContinue()
                        },
                        testTag = "registration_continue",
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // The link that opens the levels sheet is disabled while loading, like the
                    // other controls on the form.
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
                    // Four resource strings are joined with single spaces into one plain Text with
                    // no clickable parts. For example, segments "A", "B", "and", "C" give "A B and
                    // C".
                    val legalSegments = buildList {
                        add(stringResource(R.string.auth_register_legal_prefix))
                        add(stringResource(R.string.auth_legal_terms))
                        add(stringResource(R.string.auth_legal_and))
                        add(stringResource(R.string.auth_legal_privacy))
                    }
                    Text(
                        text = legalSegments.joinToString(" "),
                        color = LorroliaColors.TextSecondary.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
}

/**
 * The email-code stage. Its layout matches the form, with the code field, confirm button and a
 * link back to the form.
 */
@Composable
private fun RegistrationOtpContent(
    email: String,
    otpState: TextFieldState,
    isLoading: Boolean,
    errorMessage: String?,
    onBackToForm: () -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    // Any non-blank text enables confirming, and no length or digit check happens here. For
    // example, "12" enables the button and "  " does not. Loading always disables it.
    val canSubmit = otpState.text.isNotBlank() && !isLoading

    AuthScreenBackground(
        modifier = modifier.testTag("registration_otp"),
    ) {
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
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AuthBackLink(onClick = onBackToForm)
                Spacer(modifier = Modifier.height(20.dp))
                LorroliaAuthLogo(logoWidth = 180.dp)
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = stringResource(R.string.auth_register_otp_title),
                    color = LorroliaColors.TextPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(12.dp))
                LorroliaGlassCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = stringResource(R.string.auth_register_otp_subtitle),
                        color = LorroliaColors.TextSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The hint shows the result of maskEmailForHint for the stage email, not the
                    // raw address.
                    Text(
                        text = maskEmailForHint(email),
                        color = LorroliaColors.TextPrimary,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // The NumberPassword keyboard offers digits and masks the input. The Done
                    // action submits only when canSubmit allows, after clearing focus.
                    LorroliaTextField(
                        state = otpState,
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
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("registration_otp_code"),
                    )
                    // errorMessage is a plain parameter, so the check smart-casts it directly
                    // without a local copy.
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
                    RegistrationSubmitBlock(
                        text = stringResource(R.string.auth_otp_confirm),
                        canSubmit = canSubmit,
                        isLoading = isLoading,
                        onClick = {
                            focusManager.clearFocus()
                            onSubmit()
                        },
                        testTag = "registration_otp_submit",
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Same action as the back arrow and system back: it empties the code and
                    // returns to the form. Unlike the arrow, this link is disabled while loading.
                    Text(
                        text = stringResource(R.string.auth_register_otp_back),
                        color = LorroliaColors.PrimaryBright,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(
                                enabled = !isLoading,
                                onClick = onBackToForm,
                            ),
                    )
                }
            }
        }
    }
}

/**
 * The final stage. It has no back link, and system back is swallowed above, so the button is the
 * only exit.
 */
@Composable
private fun RegistrationSuccessContent(
    user: AuthUser,
    isLevel1: Boolean,
    isLoading: Boolean,
    errorMessage: String?,
    onOpenLorrolia: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scrollState = rememberScrollState()

    AuthScreenBackground(
        modifier = modifier.testTag("registration_success"),
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // Arrangement.Center centres the logo and card vertically within the
            // at-least-full-height column. When content is taller than the screen, it simply
            // scrolls.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .verticalScroll(scrollState)
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LorroliaAuthLogo(logoWidth = 180.dp)
                Spacer(modifier = Modifier.height(16.dp))
                LorroliaGlassCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = stringResource(R.string.auth_register_success_title),
                        color = LorroliaColors.TextPrimary,
                        style = MaterialTheme.typography.headlineSmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // isLevel1 selects between the two body texts and also decides whether the ID
                    // block below is shown.
                    Text(
                        text = if (isLevel1) {
                            stringResource(R.string.auth_register_success_body_l1)
                        } else {
                            stringResource(R.string.auth_register_success_body_l2)
                        },
                        color = LorroliaColors.TextSecondary,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Only when isLevel1 is true, the user's internal ID is shown under a save
                    // prompt in large bold, spaced text. It carries a test tag so tests can read
                    // it.
                    if (isLevel1) {
                        Spacer(modifier = Modifier.height(20.dp))
                        Text(
                            text = stringResource(R.string.auth_register_save_id_title),
                            color = LorroliaColors.TextPrimary,
                            style = MaterialTheme.typography.titleMedium,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.auth_register_save_id_body),
                            color = LorroliaColors.TextSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(modifier = Modifier.height(14.dp))
                        Text(
                            text = user.userInternalId,
                            color = LorroliaColors.TextPrimary,
                            style = MaterialTheme.typography.headlineMedium.copy(
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.2.sp,
                            ),
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("registration_success_id"),
                        )
                    }
                    // Errors from the view model's state appear above the button. The button stays
                    // enabled unless loading, so the action can be tried again.
                    if (!errorMessage.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = errorMessage,
                            color = LorroliaColors.Error,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                    // Nothing is validated on this screen, so the button is disabled only while a
                    // request runs, which blocks repeated taps on openLorrolia.
                    RegistrationSubmitBlock(
                        text = stringResource(R.string.auth_register_open_lorrolia),
                        canSubmit = !isLoading,
                        isLoading = isLoading,
                        onClick = onOpenLorrolia,
                        testTag = "registration_success_continue",
                    )
                }
            }
        }
    }
}

/**
 * Shared button for all three stages. It never disables itself: each caller in this file passes a
 * canSubmit that is already false while isLoading is true. The Column aligns children to the
 * start, so the spinner is centred explicitly.
 */
@Composable
private fun RegistrationSubmitBlock(
    text: String,
    canSubmit: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
    testTag: String,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LorroliaPrimaryButton(
            text = text,
            onClick = onClick,
            enabled = canSubmit,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(testTag),
        )
        // While loading, a 12 dp gap and a 28 dp spinner appear under the button. This adds 40 dp
        // of height and pushes any content below it down.
        if (isLoading) {
            Spacer(modifier = Modifier.height(12.dp))
            CircularProgressIndicator(
                modifier = Modifier
                    .size(28.dp)
                    .align(Alignment.CenterHorizontally),
                strokeWidth = 3.dp,
                color = LorroliaColors.PrimaryBright,
            )
        }
    }
}
