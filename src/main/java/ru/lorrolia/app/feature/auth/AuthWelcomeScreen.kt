/*
 * Renders the entry screen of the auth flow: a logo, a tagline and a card with two buttons whose
 * clicks go straight to the caller's onLogin and onRegister lambdas. A full-screen Box paints the
 * gradient and carries the root test tag. Inside it, BoxWithConstraints removes the status bar,
 * navigation bar and keyboard insets and reports the height that is left. The Column takes at
 * least that height, so short content is centered and taller content scrolls.
 */
package ru.lorrolia.app.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.ui.components.LorroliaGlassCard
import ru.lorrolia.app.core.ui.components.LorroliaPrimaryButton
import ru.lorrolia.app.core.ui.components.LorroliaSecondaryButton
import ru.lorrolia.app.feature.auth.components.LorroliaAuthLogo

/** Dark vertical gradient behind the welcome screen. */
private val WelcomeBgTop = Color(0xFF0D1425)
/**
 * Middle stop, placed at 48% of the height by the gradient below.
 */
private val WelcomeBgMid = Color(0xFF08101D)
private val WelcomeBgBottom = Color(0xFF050912)

/**
 * Fixed width handed to the logo; it does not scale with the screen.
 */
private val WelcomeLogoWidth = 310.dp

/**
 * Keeps no navigation state of its own, so the caller decides what login and register lead to.
 */
@Composable
fun AuthWelcomeScreen(
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the scroll position survives recomposition.
    val welcomeScrollState = rememberScrollState()
    // Remembered without keys because all three colors are constants, so the brush is built once.
    val welcomeBackground = remember {
        Brush.verticalGradient(
            0f to WelcomeBgTop,
            0.48f to WelcomeBgMid,
            1f to WelcomeBgBottom,
        )
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(welcomeBackground)
            .testTag("auth_welcome"),
    ) {
        // The inset paddings sit on this node, so maxHeight below is already reduced by them; for
        // example, an 800dp screen with 24dp and 48dp bars gives 728dp, and an open keyboard
        // shrinks it further.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // heightIn comes before verticalScroll so the minimum height still reaches the
            // content, letting Arrangement.Center work; the padding comes after it, so it scrolls
            // with the content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .verticalScroll(welcomeScrollState)
                    .padding(horizontal = 28.dp, vertical = 32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LorroliaAuthLogo(logoWidth = WelcomeLogoWidth)

                Spacer(Modifier.height(6.dp))

                // The extra 12dp, added to the Column's 28dp, keeps wrapped tagline lines further
                // from the edges.
                Text(
                    text = stringResource(R.string.auth_tagline),
                    color = LorroliaColors.TextSecondary,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 12.dp),
                )

                // A larger gap than the one under the logo, separating the text from the action
                // card.
                Spacer(Modifier.height(36.dp))

                LorroliaGlassCard(modifier = Modifier.fillMaxWidth()) {
                    // Login is the primary button and register the secondary one below it; each
                    // fills the card width and has its own test tag.
                    LorroliaPrimaryButton(
                        text = stringResource(R.string.auth_welcome_login),
                        onClick = onLogin,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("auth_welcome_login"),
                    )
                    Spacer(Modifier.height(12.dp))
                    LorroliaSecondaryButton(
                        text = stringResource(R.string.auth_welcome_register),
                        onClick = onRegister,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("auth_welcome_register"),
                    )
                }
            }
        }
    }
}
