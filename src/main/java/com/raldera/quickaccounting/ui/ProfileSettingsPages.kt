/*
 * The profile pages that change AppSettings: settings (switches, theme, quick templates, assistant
 * quick inputs), the month budget with its planned items, category budgets and savings plans.
 * Every change but the theme, which stays on the device, goes to the server through
 * AppViewModel.updateSettings.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldera.quickaccounting.domain.AppSettings
import com.raldera.quickaccounting.domain.CategoryBudget
import com.raldera.quickaccounting.domain.PlannedBudgetItem
import com.raldera.quickaccounting.domain.PlannedBudgetMutation
import com.raldera.quickaccounting.domain.QuickAccountingContext
import com.raldera.quickaccounting.domain.QuickTemplateItem
import com.raldera.quickaccounting.domain.SavingsPlanItem
import java.time.LocalDate

private val labels = ComposableSingletons.ProfileScreenKt

/** The message for the first (label, text) pair whose text is not a number, or null when all are. */
private fun unreadableAmount(vararg fields: Pair<String, String>): String? =
    fields.firstOrNull { it.second.trim().toDoubleOrNull() == null }?.let { "${it.first}请填写数字，如 3000" }

@Composable
private fun NumberField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    OutlinedTextField(
        value, onValueChange, modifier, label = label, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

/**
 * Row with a label and a switch. The whole row is one toggleable target with the switch role, so a
 * tap anywhere on the row flips the value through the one onCheckedChange callback.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        // The callback is null so the switch only shows the state. Taps go to the row's toggleable
        // modifier, which avoids a second handler and a second accessibility node for the same
        // setting.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** Switches, quick templates and quick inputs, held here until 保存设置; the theme applies at once. */
@Composable
internal fun SettingsPage(state: AppUiState, viewModel: AppViewModel, darkTheme: Boolean, onBack: () -> Unit) {
    val palette = localAppPalette.current
    // The draft, the template list, the editing target and the inputs are keyed on state.settings.
    // When the settings object changes, for example after a save comes back, these are rebuilt
    // from it and any unsaved edits on this page are dropped.
    var draft by remember(state.settings) { mutableStateOf(state.settings) }
    val templates = remember(state.settings) { mutableStateOf(state.settings.quickTemplates) }
    val editing = remember(state.settings) { mutableStateOf<QuickTemplateItem?>(null) }
    var inputs by remember(state.settings) { mutableStateOf(state.settings.assistantQuickInputs) }
    // The four text fields are not keyed, so partly typed text survives a change to the settings.
    var templateLabel by remember { mutableStateOf("") }
    var templateAmount by remember { mutableStateOf("") }
    var templateCategory by remember { mutableStateOf("") }
    var newInput by remember { mutableStateOf("") }
    // Runs whenever the template being edited changes and copies its values into the form. It only
    // fills the fields. Setting editing back to null leaves them as they are; the add/update
    // button clears them itself.
    LaunchedEffect(editing.value) {
        editing.value?.let {
            templateLabel = it.label
            templateAmount = plainAmount(it.amount)
            templateCategory = it.category
        }
    }
    // Each entry holds a label, the current value from the draft, and a function that returns a
    // new draft with that one flag changed. The list is rebuilt on every recomposition, so each
    // function copies the latest draft.
    val switches: List<Triple<String, Boolean, (Boolean) -> AppSettings>> = listOf(
        Triple("快速记账保存前复核", draft.quickSaveNeedsReview) { v -> draft.copy(quickSaveNeedsReview = v) },
        Triple("快速记账总是使用 AI", draft.quickEntryAlwaysUseAi) { v -> draft.copy(quickEntryAlwaysUseAi = v) },
        Triple("通知提醒", draft.notificationEnabled) { v -> draft.copy(notificationEnabled = v) },
        Triple("自动检查更新", draft.autoCheckUpdates) { v -> draft.copy(autoCheckUpdates = v) },
        Triple("日预算结转", draft.dailyBudgetCarryoverEnabled) { v -> draft.copy(dailyBudgetCarryoverEnabled = v) },
        Triple("自动计算日预算上限", draft.autoDailyBudgetMax) { v -> draft.copy(autoDailyBudgetMax = v) },
        Triple("首页显示仪表盘", draft.homeDashboardVisible) { v -> draft.copy(homeDashboardVisible = v) },
        Triple("仪表盘显示今日", draft.homeDashboardRow1Visible) { v -> draft.copy(homeDashboardRow1Visible = v) },
        Triple("仪表盘显示本周", draft.homeDashboardRow2Visible) { v -> draft.copy(homeDashboardRow2Visible = v) },
        Triple("仪表盘显示本月", draft.homeDashboardRow3Visible) { v -> draft.copy(homeDashboardRow3Visible = v) },
        Triple("首页显示日预算卡片", draft.homeDailyBudgetCardVisible) { v -> draft.copy(homeDailyBudgetCardVisible = v) },
        Triple("首页显示省钱卡片", draft.homeSavingCardVisible) { v -> draft.copy(homeSavingCardVisible = v) },
    )
    // Is handed both the current list and the mutable template and editing states, so the rows it
    // draws can read and change them. It is invoked per row below as templateContent(this, index).
    val templateContent = QuickTemplateItemsContent(templates.value, palette, templates, editing)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { ProfilePageHeader(ProfileDestination.Settings, onBack) }
        // A switch tap only replaces the local draft. Nothing reaches the view model until the
        // final button copies the draft into updateSettings.
        items(switches) { (label, checked, update) -> SwitchRow(label, checked) { draft = update(it) } }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("主题", Modifier.weight(1f))
                // The chip for Dark is selected when darkTheme is true. Every other option counts
                // as selected when it is false. A click calls setDarkTheme at once and never
                // touches the draft.
                AppThemeOption.entries.forEach { option ->
                    FilterChip(
                        selected = darkTheme == (option == AppThemeOption.Dark),
                        onClick = { viewModel.setDarkTheme(option == AppThemeOption.Dark) },
                        label = { Text(option.label) },
                    )
                }
            }
        }
        item { Text("快捷模板", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp) }
        // Rows are emitted by index because templateContent is looked up by position in
        // templates.value.
        items(templates.value.size) { index -> templateContent(this, index) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    templateLabel,
                    { templateLabel = it },
                    Modifier.fillMaxWidth(),
                    label = labels.`lambda$_1958802234`,
                    singleLine = true,
                )
                NumberField(templateAmount, { templateAmount = it }, labels.`lambda$_622817013`)
                OutlinedTextField(
                    templateCategory,
                    { templateCategory = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("分类") },
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An amount that does not parse becomes 0.0 and is rejected, as are a blank
                    // label or category. With no template being edited, a new item with trimmed
                    // values is appended. Otherwise only the item whose id matches the edited one
                    // is replaced. Example: editing id X in [A, X, B] gives [A, X', B]. Either
                    // way, editing is cleared and the three fields are emptied. The list stays
                    // local until settings are saved.
                    Button(onClick = {
                        val amount = templateAmount.toDoubleOrNull() ?: 0.0
                        if (templateLabel.isBlank() || templateCategory.isBlank() || amount <= 0.0) return@Button
                        val current = editing.value
                        templates.value = if (current == null) {
                            templates.value + QuickTemplateItem(
                                label = templateLabel.trim(),
                                amount = amount,
                                category = templateCategory.trim(),
                            )
                        } else {
                            templates.value.map {
                                if (it.id == current.id) {
                                    it.copy(
                                        label = templateLabel.trim(),
                                        amount = amount,
                                        category = templateCategory.trim(),
                                    )
                                } else {
                                    it
                                }
                            }
                        }
                        editing.value = null
                        templateLabel = ""
                        templateAmount = ""
                        templateCategory = ""
                    }) {
                        // Button content depends on whether an existing template is being edited:
                        // the shared add content, or the update text.
                        if (editing.value == null) {
                            labels.`lambda$1265364769`(this)
                        } else {
                            Text("更新模板", fontWeight = FontWeight.Bold)
                        }
                    }
                    // The extra icon button appears only while editing. It ends editing without
                    // clearing the fields.
                    if (editing.value != null) {
                        IconButton(onClick = { editing.value = null }) { labels.`lambda$_434345648`() }
                    }
                }
            }
        }
        item { Text("助手快捷输入", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp) }
        // Removing uses list minus value, which drops the first equal entry. Entries added through
        // the field below are kept distinct.
        items(inputs) { input ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(input, Modifier.weight(1f))
                IconButton(onClick = { inputs = inputs - input }) { labels.`lambda$_434345648`() }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    newInput,
                    { newInput = it },
                    Modifier.weight(1f),
                    label = { Text("新的快捷输入") },
                    singleLine = true,
                )
                // Blank input is ignored, but the field is cleared either way. The trimmed text is
                // appended and distinct() removes repeats. Example: ["早餐"] plus " 早餐 " stays
                // ["早餐"].
                Button(onClick = {
                    if (newInput.isNotBlank()) inputs = (inputs + newInput.trim()).distinct()
                    newInput = ""
                }) { labels.`lambda$1265364769`(this) }
            }
        }
        // Builds the saved settings from the draft switches plus the local template and
        // quick-input lists. Once the new settings arrive, the remembered states above are reset
        // from them.
        item {
            Button(
                onClick = {
                    viewModel.updateSettings(
                        draft.copy(quickTemplates = templates.value, assistantQuickInputs = inputs),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { labels.`lambda$1103536156`(this) }
        }
    }
}

/** Month budget, daily limits and the planned budget items, each change sent at once. */
@Composable
internal fun BudgetPage(state: AppUiState, viewModel: AppViewModel, onBack: () -> Unit) {
    val settings = state.settings
    // The three budget fields are keyed on settings, so after a save they show the stored values
    // again. The plan form fields below are not keyed and keep their text.
    var monthly by remember(settings) { mutableStateOf(plainAmount(settings.monthlyBudget)) }
    var dailyMin by remember(settings) { mutableStateOf(plainAmount(settings.dailyBudgetMin)) }
    var dailyMax by remember(settings) { mutableStateOf(plainAmount(settings.dailyBudgetMax)) }
    var editing by remember { mutableStateOf<PlannedBudgetItem?>(null) }
    var name by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("") }
    // The error is keyed on settings, so a successful save that changes them also clears any
    // earlier message.
    var error by remember(settings) { mutableStateOf<String?>(null) }
    // Sends the whole new plan list together with a PlannedBudgetMutation naming the affected plan
    // id and a mode. The modes used on this page are create, update, enable, disable and delete.
    // It copies the last received settings, so unsaved text in the month budget fields is not
    // included.
    fun savePlans(items: List<PlannedBudgetItem>, planId: String, mode: String) =
        viewModel.updateSettings(settings.copy(plannedBudgetItems = items), PlannedBudgetMutation(planId, mode))
    PageColumn {
        ProfilePageHeader(ProfileDestination.Budget, onBack)
        SectionCard("月预算") {
            NumberField(monthly, { monthly = it }, { Text("每月预算") })
            NumberField(dailyMin, { dailyMin = it }, { Text("每日最低") })
            NumberField(dailyMax, { dailyMax = it }, { Text("每日最高") })
            error?.let { Text(it, color = localAppPalette.current.expense, fontSize = 13.sp) }
            Button(onClick = {
                error = unreadableAmount("每月预算" to monthly, "每日最低" to dailyMin, "每日最高" to dailyMax)
                if (error != null) return@Button
                viewModel.updateSettings(
                    settings.copy(
                        monthlyBudget = monthly.trim().toDouble(),
                        dailyBudgetMin = dailyMin.trim().toDouble(),
                        dailyBudgetMax = dailyMax.trim().toDouble(),
                    ),
                )
            }, modifier = Modifier.fillMaxWidth()) { labels.`lambda$1103536156`(this) }
        }
        SectionCard("计划支出", "计入月预算的固定或预先安排的支出") {
            // Draws the plans from the received settings rather than from a local copy. Every
            // change is sent immediately and shows up here once new settings arrive.
            settings.plannedBudgetItems.forEach { plan ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(plan.name, fontWeight = FontWeight.Bold)
                        // A blank category name is shown with the placeholder text instead of an
                        // empty slot.
                        Text(
                            "${plan.categoryName.ifBlank { "未分类" }} · ¥${money(plan.amount)} · ${plan.startMonth}",
                            color = localAppPalette.current.muted,
                            fontSize = 12.sp,
                        )
                    }
                    // Flips enabled only on the plan with a matching id and sends enable or
                    // disable as the mode.
                    Switch(plan.enabled, onCheckedChange = { on ->
                        savePlans(
                            settings.plannedBudgetItems.map { if (it.id == plan.id) it.copy(enabled = on) else it },
                            plan.id,
                            if (on) "enable" else "disable",
                        )
                    })
                    // Loads the plan into the shared form, so the button below switches to
                    // updating this id.
                    IconButton(onClick = {
                        editing = plan
                        name = plan.name
                        amount = plainAmount(plan.amount)
                        category = plan.categoryName
                    }) { Icon(Icons.Rounded.Edit, contentDescription = "编辑") }
                    // Deletes by id. If the deleted plan was being edited, editing is cleared so a
                    // later save cannot send an update for an id that no longer exists.
                    IconButton(onClick = {
                        savePlans(settings.plannedBudgetItems.filterNot { it.id == plan.id }, plan.id, "delete")
                        if (editing?.id == plan.id) editing = null
                    }) { labels.`lambda$_434345648`() }
                }
            }
            OutlinedTextField(
                name,
                { name = it },
                Modifier.fillMaxWidth(),
                label = labels.`lambda$_1958802234`,
                placeholder = labels.`lambda$542751352`,
                singleLine = true,
            )
            NumberField(amount, { amount = it }, labels.`lambda$_622817013`)
            OutlinedTextField(
                category,
                { category = it },
                Modifier.fillMaxWidth(),
                label = { Text("分类") },
                singleLine = true,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Needs a non-blank name and an amount that parses to more than 0; the category
                // may be blank. A new item's own id is passed in the mutation, so the list entry
                // and the create mode name the same plan. An update keeps the edited item's id and
                // replaces only the matching entry.
                Button(onClick = {
                    val value = amount.toDoubleOrNull() ?: 0.0
                    if (name.isBlank() || value <= 0.0) return@Button
                    val current = editing
                    if (current == null) {
                        val plan = PlannedBudgetItem(name = name.trim(), amount = value, categoryName = category.trim())
                        savePlans(settings.plannedBudgetItems + plan, plan.id, "create")
                    } else {
                        val updated = current.copy(name = name.trim(), amount = value, categoryName = category.trim())
                        savePlans(
                            settings.plannedBudgetItems.map { if (it.id == current.id) updated else it },
                            current.id,
                            "update",
                        )
                    }
                    editing = null
                    name = ""
                    amount = ""
                    category = ""
                }) {
                    // The button shows the shared add content when creating, or the save-changes
                    // text when editing.
                    if (editing == null) labels.`lambda$_508879961`() else Text("保存修改", fontWeight = FontWeight.Bold)
                }
                // Cancels editing without clearing the form fields.
                if (editing != null) IconButton(onClick = { editing = null }) { labels.`lambda$_434345648`() }
            }
        }
    }
}

/**
 * Lets the user pick an expense category, set or remove its budget, and see this month's spending
 * against each budget. Picking a category preloads its current budget. Saving keeps at most one
 * budget per category name, and the progress section is recomputed from settings and entries on
 * every composition.
 */
@Composable
internal fun CategoryBudgetPage(state: AppUiState, viewModel: AppViewModel, onBack: () -> Unit) {
    val settings = state.settings
    val palette = localAppPalette.current
    // Computed once for the life of the page from the expense categories in
    // QuickAccountingContext. Both arguments are the category name.
    val options = remember {
        QuickAccountingContext.categories.filter { it.type == "expense" }.map { BudgetCategoryOption(it.name, it.name) }
    }
    var selected by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // Picking a category preloads its stored budget amount. If none is stored, the amount field is
    // emptied.
    val content = BudgetCategoryPickerItemContent(options) { name ->
        selected = name
        amount = settings.categoryBudgets
            .firstOrNull { it.categoryName == name }
            ?.let { plainAmount(it.amount) }
            .orEmpty()
    }
    PageColumn {
        ProfilePageHeader(ProfileDestination.CategoryBudget, onBack)
        SectionCard("选择分类", if (selected.isBlank()) "点选一个支出分类" else "已选：$selected") {
            // Fixed 5 columns and a fixed 440dp height give the lazy grid a bounded size inside
            // the page column.
            LazyVerticalGrid(
                GridCells.Fixed(5),
                Modifier.fillMaxWidth().height(440.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                items(options.size) { index -> content(this, index) }
            }
            NumberField(amount, { amount = it }, labels.`lambda$_622817013`)
            // Drops any existing budget with the selected name and appends the new one, so each
            // category has at most one entry. Re-saving a category moves it to the end. Example:
            // [餐饮 500, 交通 200] saving 餐饮 600 gives [交通 200, 餐饮 600]. The button is disabled until
            // a category is picked, and the handler checks this again along with the amount being
            // above 0.
            Button(onClick = {
                val value = amount.toDoubleOrNull() ?: 0.0
                if (selected.isBlank() || value <= 0.0) return@Button
                val others = settings.categoryBudgets.filterNot { it.categoryName == selected }
                viewModel.updateSettings(settings.copy(categoryBudgets = others + CategoryBudget(selected, value)))
            }, enabled = selected.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("保存分类预算") }
        }
        SectionCard("本月进度") {
            // Uses today's date from LocalDate.now(), so the month shown follows the device clock
            // each time this recomposes.
            val progress = categoryBudgetProgress(state.settings, state.entries, LocalDate.now())
            if (progress.isEmpty()) Text("还没有分类预算", color = palette.muted, fontSize = 13.sp)
            progress.forEach { item ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(item.categoryName, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        Text(
                            if (item.exceeded) "超支" else "剩余 ¥${money(item.remaining)}",
                            color = if (item.exceeded) palette.expense else palette.muted,
                            fontSize = 12.sp,
                        )
                        // Removes every budget whose name matches this progress row.
                        IconButton(onClick = {
                            viewModel.updateSettings(
                                settings.copy(
                                    categoryBudgets = settings.categoryBudgets.filterNot {
                                        it.categoryName == item.categoryName
                                    },
                                ),
                            )
                        }) { labels.`lambda$_434345648`() }
                    }
                    Text(
                        "已花 ¥${money(item.spent)} / 预算 ¥${money(item.budget)}",
                        color = palette.muted,
                        fontSize = 12.sp,
                    )
                    // The ratio is clamped so an overspent budget shows a full bar instead of
                    // overflowing. Example: spent 650 of 500 gives 1.3, drawn as 1.0.
                    LinearProgressIndicator(
                        progress = { item.ratio.toFloat().coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                        trackColor = palette.chartTrack,
                    )
                }
            }
        }
    }
}

/** The savings plan types to start from, and each plan with its progress, deposit, edit and delete. */
@Composable
internal fun SavingsPlanPage(state: AppUiState, viewModel: AppViewModel, onBack: () -> Unit) {
    val settings = state.settings
    val palette = localAppPalette.current
    // Each holds the plan whose dialog is open; null means the dialog is closed.
    var editing by remember { mutableStateOf<SavingsPlanItem?>(null) }
    var depositing by remember { mutableStateOf<SavingsPlanItem?>(null) }
    // Every change sends the full plan list inside a copy of the last received settings.
    fun savePlans(plans: List<SavingsPlanItem>) = viewModel.updateSettings(settings.copy(savingsPlans = plans))
    // Swaps in the plan with the same id and leaves the order unchanged.
    fun replace(plan: SavingsPlanItem) = savePlans(settings.savingsPlans.map { if (it.id == plan.id) plan else it })
    PageColumn {
        ProfilePageHeader(ProfileDestination.SavingsPlan, onBack)
        settings.savingsPlans.forEach { plan ->
            val spec = savingsPlanTypeSpecs.firstOrNull { it.type == plan.type } ?: savingsPlanTypeSpecs.last()
            SectionCard(plan.name, spec.logicText(plan)) {
                Text("已存 ¥${money(plan.savedAmount)} / 目标 ¥${money(plan.targetAmount)}", fontWeight = FontWeight.Bold)
                Text("已完成 ${plan.completedPeriods}/${plan.totalPeriods} 期", color = palette.muted, fontSize = 12.sp)
                // A target of 0 or less shows an empty bar, which avoids dividing by zero.
                // Example: 300 saved of 1000 gives 0.3.
                LinearProgressIndicator(
                    progress = {
                        if (plan.targetAmount > 0) {
                            (plan.savedAmount / plan.targetAmount).toFloat().coerceIn(0f, 1f)
                        } else {
                            0f
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    trackColor = palette.chartTrack,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A flexible plan opens the amount dialog. Any other type adds
                    // nextSavingsAmount(plan) and counts one more period, capped at totalPeriods.
                    // The button is disabled once every period is completed.
                    Button(onClick = {
                        if (plan.type == "flexible") depositing = plan else replace(
                            plan.copy(
                                savedAmount = plan.savedAmount + nextSavingsAmount(plan),
                                completedPeriods = (plan.completedPeriods + 1).coerceAtMost(plan.totalPeriods),
                            ),
                        )
                    }, enabled = plan.completedPeriods < plan.totalPeriods, modifier = Modifier.weight(1f)) {
                        labels.`lambda$_668484127`(this)
                    }
                    IconButton(onClick = { editing = plan }) { Icon(Icons.Rounded.Edit, contentDescription = "编辑") }
                    // Removes the plan by id at once and sends the shorter list.
                    IconButton(onClick = { savePlans(settings.savingsPlans.filterNot { it.id == plan.id }) }) {
                        labels.`lambda$_434345648`()
                    }
                }
            }
        }
        SectionCard("新建存钱计划", "选择一种存钱方法") {
            savingsPlanTypeSpecs.forEach { spec ->
                EntryMoreActionRow(spec.icon, spec.title, spec.subtitle, spec.color) {
                    // Appends a new plan built by the chosen spec and saves right away.
                    savePlans(settings.savingsPlans + spec.createPlan())
                }
            }
        }
    }
    // The dialogs are drawn after the page content. Saving an edit replaces the plan by id and
    // then closes the dialog.
    editing?.let { plan -> SavingsPlanEditDialog(plan, onDismiss = { editing = null }) { replace(it); editing = null } }
    // Adds the entered amount to what is saved. Once the saved total reaches the target,
    // completedPeriods jumps to totalPeriods; otherwise it is unchanged. Example: target 1000,
    // saved 800, deposit 200 gives 1000, which marks every period done and disables the deposit
    // button.
    depositing?.let { plan ->
        SavingsDepositDialog(plan, onDismiss = { depositing = null }) { amount ->
            val saved = plan.savedAmount + amount
            replace(
                plan.copy(
                    savedAmount = saved,
                    completedPeriods = if (saved >= plan.targetAmount) plan.totalPeriods else plan.completedPeriods,
                ),
            )
            depositing = null
        }
    }
}

/** Asks how much to put into a flexible plan, whose deposits have no fixed amount. */
@Composable
private fun SavingsDepositDialog(plan: SavingsPlanItem, onDismiss: () -> Unit, onDeposit: (Double) -> Unit) {
    // Keyed on plan.id, so opening the dialog for a different plan starts with an empty field and
    // no error.
    var amount by remember(plan.id) { mutableStateOf("") }
    var error by remember(plan.id) { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(plan.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                NumberField(amount, { amount = it }, labels.`lambda$_622817013`)
                error?.let { Text(it, color = localAppPalette.current.expense, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val value = amount.trim().toDoubleOrNull()?.takeIf { it > 0.0 }
                if (value == null) error = "金额需大于 0" else onDeposit(value)
            }, content = labels.`lambda$_668484127`)
        },
        dismissButton = { IconButton(onClick = onDismiss) { labels.`lambda$_434345648`() } },
    )
}

/**
 * Edits a plan's name, target, period amount and number of periods. It hands a checked copy to
 * onSave, which saves it. Fields are keyed on plan.id, so they reload when the dialog opens for
 * another plan.
 */
@Composable
private fun SavingsPlanEditDialog(plan: SavingsPlanItem, onDismiss: () -> Unit, onSave: (SavingsPlanItem) -> Unit) {
    var name by remember(plan.id) { mutableStateOf(plan.name) }
    var target by remember(plan.id) { mutableStateOf(plainAmount(plan.targetAmount)) }
    var period by remember(plan.id) { mutableStateOf(plainAmount(plan.periodAmount)) }
    var periods by remember(plan.id) { mutableStateOf(plan.totalPeriods.toString()) }
    var error by remember(plan.id) { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑存钱计划") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    name,
                    { name = it },
                    Modifier.fillMaxWidth(),
                    label = labels.`lambda$_1958802234`,
                    singleLine = true,
                )
                NumberField(target, { target = it }, labels.`lambda$_859434838`)
                NumberField(period, { period = it }, labels.`lambda$2095333473`)
                NumberField(periods, { periods = it }, labels.`lambda$949392573`)
                error?.let { Text(it, color = localAppPalette.current.expense, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                error = unreadableAmount("目标" to target, "周期金额" to period)
                    ?: "周期数请填写整数".takeIf { periods.trim().toIntOrNull() == null }
                if (error != null) return@TextButton
                val total = periods.trim().toInt().coerceAtLeast(1)
                onSave(
                    plan.copy(
                        name = name.trim().ifBlank { plan.name },
                        targetAmount = target.trim().toDouble(),
                        periodAmount = period.trim().toDouble(),
                        totalPeriods = total,
                        completedPeriods = plan.completedPeriods.coerceAtMost(total),
                    ),
                )
            }) { Text("保存") }
        },
        dismissButton = { IconButton(onClick = onDismiss) { labels.`lambda$_434345648`() } },
    )
}
