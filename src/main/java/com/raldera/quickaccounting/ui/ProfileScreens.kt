/*
 * The profile tab: the user's avatar, name and email over a menu of the ProfileDestination pages,
 * each opened with a back arrow. This file holds the screen, the menu, the page header and the
 * Data, Account and total pages; the settings, budget and savings pages are in
 * ProfileSettingsPages.kt.
 */
package com.raldera.quickaccounting.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldera.quickaccounting.BuildConfig
import com.raldera.quickaccounting.domain.BookkeepingEntry
import com.raldera.quickaccounting.domain.User
import com.raldera.quickaccounting.domain.todayString
import com.raldera.quickaccounting.ui.theme.Expense
import com.raldera.quickaccounting.ui.theme.Income
import com.raldera.quickaccounting.ui.theme.Primary
import com.raldera.quickaccounting.ui.theme.PrimarySoft
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ProfileScreen(state: AppUiState, viewModel: AppViewModel, darkTheme: Boolean, actions: EntryActions) {
    // rememberSaveable keeps the open page across configuration changes and recreation, which
    // works because ProfileDestination is an enum; null means the menu is shown.
    var destination by rememberSaveable { mutableStateOf<ProfileDestination?>(null) }
    // Enabled only while a page is open, so the system back gesture closes that page; on the menu
    // it is disabled and back goes to whatever handles it outside this screen.
    BackHandler(enabled = destination != null) { destination = null }
    val back = { destination = null }
    // The when covers null plus every ProfileDestination value, so a new destination will not
    // compile until it gets a page here.
    when (destination) {
        // A missing user falls back to a default User(), so the menu and header render before any
        // user has loaded.
        null -> ProfileHome(state.user ?: User()) { destination = it }
        ProfileDestination.Settings -> SettingsPage(state, viewModel, darkTheme, back)
        ProfileDestination.Budget -> BudgetPage(state, viewModel, back)
        ProfileDestination.CategoryBudget -> CategoryBudgetPage(state, viewModel, back)
        ProfileDestination.SavingsPlan -> SavingsPlanPage(state, viewModel, back)
        ProfileDestination.Data -> DataPage(state, back)
        ProfileDestination.Account -> AccountPage(state.user ?: User(), viewModel, back)
        // The two total pages share one composable and differ only by destination and by the
        // isExpense or isIncome filter, which runs again on every recomposition.
        ProfileDestination.TotalExpense -> TotalPage(
            ProfileDestination.TotalExpense,
            state.entries.filter(::isExpense),
            viewModel,
            actions,
            back,
        )
        ProfileDestination.TotalIncome -> TotalPage(
            ProfileDestination.TotalIncome,
            state.entries.filter(::isIncome),
            viewModel,
            actions,
            back,
        )
    }
}

@Composable
private fun ProfileHome(user: User, onOpen: (ProfileDestination) -> Unit) {
    // Menu rows follow the enum's declaration order; this second exhaustive when forces every new
    // destination to be given an icon and tint.
    val items = ProfileDestination.entries.map { destination ->
        val (icon, tint) = when (destination) {
            ProfileDestination.Settings -> Icons.Rounded.Settings to Primary
            ProfileDestination.Budget -> Icons.Rounded.AccountBalanceWallet to Primary
            ProfileDestination.CategoryBudget -> Icons.Rounded.Category to Primary
            ProfileDestination.SavingsPlan -> Icons.Rounded.Savings to Income
            ProfileDestination.Data -> Icons.Rounded.Download to Primary
            ProfileDestination.Account -> Icons.Rounded.Person to Primary
            ProfileDestination.TotalExpense -> Icons.Rounded.Receipt to Expense
            ProfileDestination.TotalIncome -> Icons.Rounded.Payments to Income
        }
        ProfileMenuItem(destination.title, destination.subtitle, icon, tint, destination)
    }
    PageColumn {
        UserHeader(user)
        // Each row calls onOpen with its destination, which sets ProfileScreen's destination state
        // and swaps in that page.
        SectionCard("个人中心") {
            items.forEach { item ->
                EntryMoreActionRow(item.icon, item.title, item.subtitle, item.tint) { onOpen(item.destination) }
            }
        }
    }
}

@Composable
private fun UserHeader(user: User) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(user, 56.dp)
        Column {
            Text(user.name, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
            Text(user.email, color = localAppPalette.current.muted, fontSize = 13.sp)
        }
    }
}

/** The cached avatar picture (fetched from the server when no cache holds it), or the avatar text in a circle. */
@Composable
private fun UserAvatar(user: User, size: Dp) {
    val context = LocalContext.current
    // Keyed on user, so a changed user reads the cache again; the read runs during composition.
    var cached by remember(user) { mutableStateOf(loadCachedUserAvatar(context, user)) }
    LaunchedEffect(user) {
        // Skips the download when a cached picture exists or there is no URL; a blank URL keeps
        // the text circle.
        if (cached != null || user.avatarUrl.isBlank()) return@LaunchedEffect
        val bytes = withContext(Dispatchers.IO) {
            // Any failure in resolving, connecting or reading becomes null, leaving the text
            // avatar; the fetch runs again only when the user changes or the avatar re-enters
            // composition.
            runCatching { URL(resolveUserAvatarUrl(user.avatarUrl)).readBytes() }.getOrNull()
        }
        if (bytes != null) {
            cacheUserAvatar(context, user, bytes)
            // Updating cached recomposes and replaces the text circle with the picture.
            cached = loadCachedUserAvatar(context, user)
        }
    }
    // Copied to a local val because a delegated var cannot be smart-cast to non-null.
    val bitmap = cached
    if (bitmap != null) {
        Image(
            bitmap.asImageBitmap(),
            contentDescription = "头像",
            modifier = Modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Fallback: avatarText centred in a PrimarySoft circle of the same size as the picture.
        Box(Modifier.size(size).clip(CircleShape).background(PrimarySoft), contentAlignment = Alignment.Center) {
            Text(user.avatarText, color = Primary, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
        }
    }
}

/** The back chevron and the page's title and subtitle. */
@Composable
internal fun ProfilePageHeader(destination: ProfileDestination, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { ComposableSingletons.ProfileScreenKt.`lambda$_80702368`() }
        Column {
            Text(destination.title, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
            Text(destination.subtitle, color = localAppPalette.current.muted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun DataPage(state: AppUiState, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember, so both messages clear when the page is left and reopened.
    var exportMessage by remember { mutableStateOf("") }
    var updateMessage by remember { mutableStateOf("") }
    // Kept as a MutableState object rather than a delegate so the holder itself can be passed to
    // checkForUpdate.
    val isChecking = remember { mutableStateOf(false) }
    PageColumn {
        ProfilePageHeader(ProfileDestination.Data, onBack)
        SectionCard("账本导出", "每条记录一行，保存为 CSV 文件") {
            // Export runs on the main thread; a thrown exception shows its message, or the
            // fallback text when it has none.
            Button(onClick = {
                exportMessage = runCatching { "已导出到 " + exportLedgerCsv(context, state.entries).absolutePath }
                    .getOrElse { it.message ?: "导出失败" }
            }, modifier = Modifier.fillMaxWidth()) { ComposableSingletons.ProfileScreenKt.`lambda$_287586067`(this) }
            if (exportMessage.isNotBlank()) Text(exportMessage, fontSize = 12.sp)
        }
        SectionCard("版本更新", "当前版本 ${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）") {
            // The button is disabled while isChecking is true; checkForUpdate gets the state
            // holder, a setter for updateMessage and the context.
            OutlinedButton(
                onClick = { scope.launch { checkForUpdate(isChecking, { updateMessage = it }, context) } },
                enabled = !isChecking.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (isChecking.value) "检查中…" else "检查更新") }
            if (updateMessage.isNotBlank()) Text(updateMessage, fontSize = 12.sp)
        }
    }
}

/** Writes the entries as ledger-<date>.csv in the app's files/exports folder. */
internal fun exportLedgerCsv(context: Context, entries: List<BookkeepingEntry>): File {
    // mkdirs is harmless when the folder already exists; its result is not checked.
    val dir = File(context.filesDir, "exports").apply { mkdirs() }
    // The name holds only today's date, so a second export on the same day overwrites the first.
    val file = File(dir, "ledger-${todayString()}.csv")
    // The header's eight names match the order of the eight fields built for each entry below.
    val lines = listOf("date,time,type,category,item,amount,note,tags") + entries.map { entry ->
        listOf(
            entry.date,
            entry.time,
            entry.type,
            entry.categoryName,
            entry.item,
            money(entry.amount),
            entry.note,
            entry.tagNames.joinToString(" "),
        )
            .joinToString(",") { field ->
                if (field.any { it == ',' || it == '"' || it == '\n' }) {
                    "\"" + field.replace("\"", "\"\"") + "\""
                } else {
                    // Quoting follows CSV rules: a field with a comma, quote or newline is wrapped
                    // in quotes with inner quotes doubled, so say "hi", ok becomes "say ""hi"",
                    // ok"; other fields are written as they are.
                    field
                }
            }
    }
    // Each row ends with a newline, the last included; with no entries the file holds only the
    // header line.
    file.writeText(lines.joinToString("\n", postfix = "\n"))
    return file
}

@Composable
private fun AccountPage(user: User, viewModel: AppViewModel, onBack: () -> Unit) {
    // GetContent returns null when the picker is cancelled, so nothing is uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.uploadAvatar(uri)
    }
    PageColumn {
        ProfilePageHeader(ProfileDestination.Account, onBack)
        SectionCard("资料") {
            UserHeader(user)
            // The picker is limited to image MIME types.
            OutlinedButton(onClick = { picker.launch("image/*") }, modifier = Modifier.fillMaxWidth()) { Text("更换头像") }
            // Keyed on user, so the edited name and avatar text reset to the stored values
            // whenever a different user object arrives.
            var name by remember(user) { mutableStateOf(user.name) }
            var avatarText by remember(user) { mutableStateOf(user.avatarText) }
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("昵称") }, singleLine = true)
            OutlinedTextField(
                avatarText,
                { avatarText = it },
                Modifier.fillMaxWidth(),
                label = { Text("头像文字") },
                singleLine = true,
            )
            // Saves name and avatar text together; the avatar picture is uploaded separately
            // through the picker.
            Button(onClick = { viewModel.updateProfile(name, avatarText) }, modifier = Modifier.fillMaxWidth()) {
                Text("保存资料")
            }
        }
        // Logout sits outside the profile card.
        Button(onClick = viewModel::logout, modifier = Modifier.fillMaxWidth()) {
            ComposableSingletons.ProfileScreenKt.`lambda$90577939`(this)
        }
    }
}

@Composable
private fun TotalPage(
    destination: ProfileDestination,
    entries: List<BookkeepingEntry>,
    viewModel: AppViewModel,
    actions: EntryActions,
    onBack: () -> Unit,
) {
    PageColumn {
        ProfilePageHeader(destination, onBack)
        // The subtitle counts the filtered entries; an empty list shows 0 records and a total of
        // money(0).
        SectionCard(destination.title, "共 ${entries.size} 笔") {
            Text("¥${money(entries.sumOf { it.amount })}", fontWeight = FontWeight.ExtraBold, fontSize = 24.sp)
        }
        SectionCard("明细") {
            // The text argument is the placeholder shown when the list is empty; row actions go
            // through the shared EntryActions.
            EntryList(entries, "暂无记录", actions, viewModel)
        }
    }
}
