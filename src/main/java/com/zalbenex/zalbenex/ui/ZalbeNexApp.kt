/*
 * Builds the app's root screen. It shows a lock gate while any of the three lock settings is on
 * and the session has not been unlocked; otherwise it shows a scaffold whose five-tab bottom bar
 * switches screens by integer index. The selected tab and the unlocked flag are local Compose
 * state. A lifecycle observer clears the unlocked flag when the activity stops, so the gate
 * returns after the app has been in the background. Jumps to the education tab first post a
 * request on AppState and then switch to tab 2, so the education screen can pick up the pending
 * card or topic. A rescaled Density wraps everything, so the user's text scale applies to the gate
 * and to every tab.
 */
package com.zalbenex.zalbenex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Groups2
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.ViewAgenda
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zalbenex.zalbenex.auth.BiometricAuth
import com.zalbenex.zalbenex.data.AppState
import com.zalbenex.zalbenex.ui.screens.BoardScreen
import com.zalbenex.zalbenex.ui.screens.EducationScreen
import com.zalbenex.zalbenex.ui.screens.HomeScreen
import com.zalbenex.zalbenex.ui.screens.RecipientsScreen
import com.zalbenex.zalbenex.ui.screens.SettingsScreen
import com.zalbenex.zalbenex.ui.theme.AppPalette

/**
 * The order of this list fixes each tab's index, and the `when` in ZalbeNexApp relies on it: 0
 * home, 1 recipients, 2 education, 3 board, anything else settings.
 */
private val tabs = listOf(
    RootTab("홈", Icons.Rounded.Home),
    RootTab("대상자", Icons.Rounded.Groups2),
    RootTab("교육", Icons.Rounded.MenuBook),
    RootTab("게시판", Icons.Rounded.ViewAgenda),
    RootTab("설정", Icons.Rounded.Settings)
)

/**
 * Reads the lock flags, the text scale and the onboarding flag from state on every recomposition,
 * so changing a setting immediately changes which branch is drawn.
 */
@Composable
fun ZalbeNexApp(state: AppState) {
    // Saved across configuration changes, so the selected tab survives recreation; it starts at 0,
    // the home tab.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Starts unlocked only when no lock is enabled. With all three flags false, the gate is
    // skipped; if any one flag is true, the gate shows first.
    var unlocked by remember {
        mutableStateOf(!state.appLockEnabled && !state.biometricEnabled && !state.patternEnabled)
    }
    // Null when the context is not a FragmentActivity. In that case no lifecycle observer is
    // registered and biometric requests report an error instead of prompting.
    val activity = LocalContext.current as? FragmentActivity

    // Lock again whenever the app goes to the background while any lock is enabled.
    DisposableEffect(activity, state.appLockEnabled, state.biometricEnabled, state.patternEnabled) {
        // A null lifecycle makes both addObserver and removeObserver no-ops, so no background
        // locking happens without an activity.
        val lifecycle = activity?.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            val shouldLock = state.appLockEnabled || state.biometricEnabled || state.patternEnabled
            // Only ON_STOP relocks; ON_PAUSE and all other events are ignored.
            if (event == Lifecycle.Event.ON_STOP && shouldLock) {
                unlocked = false
            }
        }
        lifecycle?.addObserver(observer)
        // Removing the observer on dispose keeps observers from piling up when the keys change and
        // the effect restarts.
        onDispose { lifecycle?.removeObserver(observer) }
    }

    // Apply the user's text scale on top of the system font scale.
    val base = LocalDensity.current
    // Only fontScale is multiplied, so sp text grows while dp sizes stay fixed. For example, a
    // system fontScale of 1.15 with a textScale of 1.2 gives 1.38.
    val scaledDensity = Density(base.density, base.fontScale * state.textScale)
    CompositionLocalProvider(LocalDensity provides scaledDensity) {
        // The flags are checked again here, so if every lock is turned off the scaffold shows even
        // while unlocked is still false.
        if (!unlocked && (state.appLockEnabled || state.biometricEnabled || state.patternEnabled)) {
            AppLockGate(state = state, onUnlock = { unlocked = true })
        } else {
            Scaffold(
                bottomBar = { AppBottomBar(selected = tab, onSelect = { tab = it }) },
                containerColor = AppPalette.background
            ) { padding ->
                when (tab) {
                    // Each education callback posts its request on state before changing the tab,
                    // so the request is already set when EducationScreen composes.
                    0 -> HomeScreen(
                        state = state,
                        modifier = Modifier.padding(padding),
                        onOpenRecipients = { tab = 1 },
                        onOpenEducation = { educationId ->
                            state.requestOpenEducationCard(educationId)
                            tab = 2
                        },
                        onOpenEducationTopic = { educationId ->
                            state.requestOpenEducationTopic(educationId)
                            tab = 2
                        }
                    )
                    // Only the topic jump is offered here; it follows the same request-then-switch
                    // order as the home tab.
                    1 -> RecipientsScreen(
                        state = state,
                        modifier = Modifier.padding(padding),
                        onOpenEducationTopic = { educationId ->
                            state.requestOpenEducationTopic(educationId)
                            tab = 2
                        }
                    )
                    // Receives no callback and presumably reads whatever open request the home or
                    // recipients tab left on state.
                    2 -> EducationScreen(state = state, modifier = Modifier.padding(padding))
                    3 -> BoardScreen(state = state, modifier = Modifier.padding(padding))
                    else -> SettingsScreen(state = state, modifier = Modifier.padding(padding))
                }
            }
            // Lives inside the unlocked branch, so onboarding never appears over the lock gate. It
            // stays up until markOnboardingSeen flips hasSeenOnboarding.
            if (!state.hasSeenOnboarding) {
                OnboardingDialog(
                    onFinish = state::markOnboardingSeen
                )
            }
        }
    }
}

/**
 * Offers biometrics, PIN and pattern, each shown only when its flag and stored-secret condition
 * hold. Any success calls onUnlock, and any failure writes a message into error, which is drawn at
 * the bottom.
 */
@Composable
private fun AppLockGate(state: AppState, onUnlock: () -> Unit) {
    val activity = LocalContext.current as? FragmentActivity
    // pin and error use plain remember, so both reset whenever the gate leaves the composition and
    // comes back.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Saved across recreation, so rotating the screen while the gate is up does not trigger a
    // second automatic prompt.
    var autoPrompted by rememberSaveable { mutableStateOf(false) }

    // Prompt for biometrics automatically once.
    LaunchedEffect(state.biometricEnabled) {
        // The flag is set before the prompt is requested, so a restart of this effect cannot
        // prompt twice.
        if (state.biometricEnabled && !autoPrompted) {
            autoPrompted = true
            requestBiometric(activity, onUnlock) { error = it }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppPalette.background)
            .padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Surface(
            modifier = Modifier.size(74.dp),
            shape = CircleShape,
            color = AppPalette.softBlue
        ) {
            Icon(
                Icons.Rounded.Lock,
                contentDescription = null,
                tint = AppPalette.accentDeep,
                modifier = Modifier.padding(18.dp)
            )
        }
        Spacer(Modifier.height(20.dp))
        Text("노인돌봄e 잠금", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(7.dp))
        Text(
            "저장된 관리정보를 보호하기 위해 인증해 주세요.",
            color = AppPalette.secondaryText,
            textAlign = TextAlign.Center
        )
        // This button lets the user retry after the automatic prompt fails or is dismissed.
        if (state.biometricEnabled) {
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = { requestBiometric(activity, onUnlock) { error = it } },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppPalette.accent)
            ) {
                Icon(Icons.Rounded.Fingerprint, null)
                Spacer(Modifier.width(8.dp))
                Text("생체인증")
            }
        }
        // The PIN field appears only when the stored PIN has exactly four characters.
        if (state.appLockEnabled && state.pin.length == 4) {
            Spacer(Modifier.height(18.dp))
            OutlinedTextField(
                value = pin,
                onValueChange = { value ->
                    if (value.length <= 4 && value.all { it.isDigit() }) pin = value
                },
                label = { Text("PIN") },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            Spacer(Modifier.height(10.dp))
            // Enabled only at four digits. On a mismatch the entered PIN stays in the field and
            // the error text is set.
            Button(
                onClick = {
                    if (pin == state.pin) onUnlock() else error = "PIN이 일치하지 않아요."
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = pin.length == 4,
                shape = RoundedCornerShape(17.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppPalette.surface,
                    contentColor = AppPalette.accentDeep
                )
            ) {
                Text("PIN으로 열기")
            }
        }
        // Pattern entry is shown only when the stored pattern code has at least four characters.
        if (state.patternEnabled && state.patternCode.length >= 4) {
            Spacer(Modifier.height(20.dp))
            Text("설정한 패턴을 그려 주세요.", color = AppPalette.secondaryText, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            // The drawn pattern arrives as a string and must equal patternCode exactly; otherwise
            // an error asks the user to draw again.
            PatternLockPad(
                onPatternComplete = { drawn ->
                    if (drawn == state.patternCode) onUnlock() else error = "패턴이 일치하지 않아요. 다시 그려 주세요."
                }
            )
        }
        // The last failure from any method replaces the earlier message. A success leaves the
        // message as it is, but the gate is removed anyway.
        if (error.isNotBlank()) {
            Spacer(Modifier.height(13.dp))
            Text(error, color = AppPalette.coral, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Shared by the automatic prompt and the fingerprint button. Without an activity it reports an
 * error and never calls BiometricAuth.
 */
private fun requestBiometric(activity: FragmentActivity?, onUnlock: () -> Unit, onError: (String) -> Unit) {
    if (activity == null) {
        onError("생체인증 화면을 열 수 없어요.")
        return
    }
    // The success and error callbacks are passed straight through, so the result goes to the
    // gate's onUnlock and error setter.
    BiometricAuth.authenticate(
        activity = activity,
        onSuccess = onUnlock,
        onError = onError
    )
}

/**
 * Stateless: the caller owns the selection and changes it through onSelect.
 */
@Composable
private fun AppBottomBar(selected: Int, onSelect: (Int) -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppPalette.background)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            color = AppPalette.surface,
            tonalElevation = 0.dp,
            shadowElevation = 8.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The index passed to onSelect is the tab number the `when` in ZalbeNexApp
                // switches on.
                tabs.forEachIndexed { index, item ->
                    val isSelected = selected == index
                    // weight(1f) gives each of the five tabs an equal width, and the whole column,
                    // icon and label together, is the touch target.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { onSelect(index) }
                            .padding(vertical = 2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // The selected tab gets a soft blue pill behind its icon; the others blend
                        // into the bar's surface color.
                        Surface(
                            shape = RoundedCornerShape(20.dp),
                            color = if (isSelected) AppPalette.softBlue else AppPalette.surface
                        ) {
                            Icon(
                                item.icon,
                                contentDescription = item.label,
                                modifier = Modifier
                                    .padding(horizontal = 16.dp, vertical = 5.dp)
                                    .size(24.dp),
                                tint = if (isSelected) AppPalette.accentDeep else AppPalette.primaryText
                            )
                        }
                        // The label uses the same accent color as the icon and turns bold when
                        // selected, so the selected tab is marked by weight as well as color.
                        Text(
                            item.label,
                            color = if (isSelected) AppPalette.accentDeep else AppPalette.primaryText,
                            fontSize = 11.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
