/*
 * The app shell: theme and palette, a loading state while the view model boots, the sign-in
 * screen while nobody is signed in, and otherwise the four tabs over a bottom bar, the assistant
 * chat opened from the home tab, and the entry dialogs that every tab shares. A toast of the view
 * model shows as a snackbar and is cleared after a moment.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldera.quickaccounting.ui.theme.QuickAccountingTheme
import kotlinx.coroutines.delay

/**
 * Shows one screen, chosen from the view model's state: a spinner while booting, SignInScreen when
 * there is no user, the assistant chat when it is open, and otherwise the selected tab with the
 * shared entry dialogs. The bottom bar shows only when someone is signed in and the chat is
 * closed.
 */
@Composable
fun QuickAccountingApp(viewModel: AppViewModel) {
    // Both flows are collected as Compose state, so any change to the view model's state or to the
    // theme flag recomposes the whole shell.
    val state by viewModel.state.collectAsState()
    val darkTheme by viewModel.darkTheme.collectAsState()
    QuickAccountingTheme(darkTheme = darkTheme) {
        // The palette follows the same darkTheme flag that QuickAccountingTheme gets, so every
        // screen below reads matching colors through localAppPalette.
        CompositionLocalProvider(localAppPalette provides if (darkTheme) darkAppPalette else lightAppPalette) {
            val palette = localAppPalette.current
            // The effect is keyed on the toast text, so a new toast restarts the 2500 ms wait.
            // When clearToast sets the toast back to null, the effect leaves composition and the
            // snackbar host below shows nothing.
            state.toast?.let { toast ->
                LaunchedEffect(toast) {
                    delay(2500)
                    viewModel.clearToast()
                }
            }
            // The tab and the chat flag use rememberSaveable, so they survive configuration
            // changes such as rotation; the tab starts on Home.
            var tab by rememberSaveable { mutableStateOf(Tab.Home) }
            var chatOpen by rememberSaveable { mutableStateOf(false) }
            // Signed in means booting has finished and a user exists. This flag gates only the
            // bottom bar; the when below checks the same two conditions, one at a time.
            val signedIn = !state.isBooting && state.user != null
            Scaffold(
                containerColor = palette.background,
                snackbarHost = { state.toast?.let { Snackbar(Modifier.padding(12.dp)) { Text(it) } } },
                bottomBar = {
                    if (signedIn && !chatOpen) {
                        NavigationBar(containerColor = palette.bottomBar) {
                            Tab.entries.forEach { item ->
                                NavigationBarItem(
                                    selected = tab == item,
                                    onClick = { tab = item },
                                    icon = { Icon(item.icon, contentDescription = null) },
                                    label = { Text(item.label) },
                                )
                            }
                        }
                    }
                },
            ) { padding ->
                Box(Modifier.fillMaxSize().padding(padding)) {
                    // Branch order matters: isBooting wins even when a user is already set, and a
                    // null user shows sign-in before the chat flag or the tab is looked at.
                    when {
                        state.isBooting -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                        state.user == null -> SignInScreen(viewModel, state.isLoading)
                        // From the chat, onNavigate switches to the target tab and closes the chat
                        // in one step, so the bottom bar comes back with that tab selected.
                        chatOpen -> AccountingChatScreen(
                            state = state,
                            viewModel = viewModel,
                            darkTheme = darkTheme,
                            onNavigate = { target ->
                                tab = target
                                chatOpen = false
                            },
                            onBack = { chatOpen = false },
                        )
                        else -> {
                            // EntryActions is remembered only inside this branch. Opening the chat
                            // or signing out drops it, and a fresh one is made on return. While
                            // the tabs show, it is the one object through which every tab asks for
                            // a dialog.
                            val actions = remember { EntryActions() }
                            when (tab) {
                                Tab.Home -> HomeScreen(state, viewModel, actions, onOpenAssistant = { chatOpen = true })
                                // The calendar's callbacks only set fields on the shared actions,
                                // and EntryActionDialogs below reads those fields to show the
                                // matching dialog. Deletion skips the dialogs and goes straight to
                                // the view model.
                                Tab.Calendar -> CalendarScreen(
                                    entries = state.entries,
                                    onQuickEntry = { actions.quickEntryOpen = true },
                                    onViewEntry = { actions.viewing = it },
                                    onEditEntry = { actions.editing = it },
                                    onTagEntry = { actions.tagging = it },
                                    onDeleteEntry = viewModel::deleteEntry,
                                )
                                Tab.Stats -> StatsScreen(state.entries)
                                // Profile gets the same actions object as Home, so dialogs it
                                // requests appear through the same EntryActionDialogs call.
                                Tab.Profile -> ProfileScreen(state, viewModel, darkTheme, actions)
                            }
                            // This call comes after the tab content, so its dialogs can open from
                            // any tab and draw over it.
                            EntryActionDialogs(actions, state, viewModel)
                        }
                    }
                }
            }
        }
    }
}

/** Email, name, password and code; the code is sent first, then register or log in. */
@Composable
private fun SignInScreen(viewModel: AppViewModel, busy: Boolean) {
    val palette = localAppPalette.current
    // Each field uses rememberSaveable, so typed text survives rotation. Email and code are
    // trimmed on every keystroke; name and password are kept exactly as typed.
    var email by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(palette.authGradient))
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
    ) {
        Text("Quick Accounting", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Text("登录或注册后开始记账", color = palette.muted)
        OutlinedTextField(
            email,
            { email = it.trim() },
            Modifier.fillMaxWidth(),
            label = { Text("邮箱") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("昵称（注册用）") }, singleLine = true)
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedTextField(
            code,
            { code = it.trim() },
            Modifier.fillMaxWidth(),
            label = { Text("验证码（注册用）") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // Sending a code needs only the email. Register then uses all four fields, while login
        // reads only email and password. All three buttons are disabled while busy (the view
        // model's isLoading), so a second request cannot start while one is running.
        OutlinedButton(
            onClick = { viewModel.sendVerificationCode(email) },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("发送验证码")
        }
        Button(
            onClick = { viewModel.register(email, name, password, code) },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("注册")
        }
        Button(onClick = { viewModel.login(email, password) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text("登录")
        }
    }
}
