/*
 * Shared building blocks of the screens: the page column and section card, the entry list with its
 * actions, category icons and colours, money formatting, the palette of the current theme, and the
 * small state helpers (month switch, detail page, tags, quick templates) that screens call.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.DirectionsBus
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LocalCafe
import androidx.compose.material.icons.rounded.LocalHospital
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldera.quickaccounting.domain.BookkeepingEntry
import com.raldera.quickaccounting.domain.Category
import com.raldera.quickaccounting.domain.QuickAccountingContext
import com.raldera.quickaccounting.domain.QuickTemplateItem
import com.raldera.quickaccounting.domain.SavingsPlanItem
import com.raldera.quickaccounting.ui.theme.DarkBackground
import com.raldera.quickaccounting.ui.theme.DarkSurface
import com.raldera.quickaccounting.ui.theme.DarkSurfaceVariant
import com.raldera.quickaccounting.ui.theme.Expense
import com.raldera.quickaccounting.ui.theme.Income
import com.raldera.quickaccounting.ui.theme.IncomeSoft
import com.raldera.quickaccounting.ui.theme.Primary
import com.raldera.quickaccounting.ui.theme.PrimarySoft
import com.raldera.quickaccounting.ui.theme.SurfaceMuted
import com.raldera.quickaccounting.ui.theme.TextMuted
import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Colours for the light theme. localAppPalette returns this set when no value has been provided
 * higher in the composition, so previews and any tree outside QuickAccountingApp draw light.
 */
internal val lightAppPalette = AppPalette(
    background = SurfaceMuted,
    surface = Color.White,
    row = Color.White,
    chip = Color(0xFFF1F5F9),
    expense = Expense,
    muted = TextMuted,
    divider = Color(0xFFE2E8F0),
    bottomBar = Color.White,
    calendarCell = Color.White,
    calendarCellMuted = Color(0xFFF1F5F9),
    chartTrack = Color(0xFFE2E8F0),
    authGradient = listOf(PrimarySoft, Color.White),
)

/**
 * Fills the same fields as the light palette with dark-theme colours, so code that reads
 * localAppPalette.current never has to check which theme is active.
 */
internal val darkAppPalette = AppPalette(
    background = DarkBackground,
    surface = DarkSurface,
    row = Color(0xFF1B222B),
    chip = DarkSurfaceVariant,
    expense = Color(0xFFF87171),
    muted = Color(0xFF94A3B8),
    divider = Color(0xFF2A3340),
    bottomBar = DarkSurface,
    calendarCell = DarkSurface,
    calendarCellMuted = Color(0xFF1B222B),
    chartTrack = Color(0xFF2A3340),
    authGradient = listOf(Color(0xFF0B2E2B), DarkBackground),
)

/** The palette of the theme in force; QuickAccountingApp provides the light or the dark one. */
val localAppPalette = staticCompositionLocalOf { lightAppPalette }

/**
 * Exact string match. Any type other than "expense" does not count as spending in the BudgetMath
 * sums, including a misspelled or differently cased type.
 */
fun isExpense(entry: BookkeepingEntry): Boolean = entry.type == "expense"

/**
 * Also an exact match, so an entry can be neither income nor expense. EntryList shows such an
 * entry with a minus sign and the expense colour.
 */
fun isIncome(entry: BookkeepingEntry): Boolean = entry.type == "income"

/** Two decimals, so 12.5 reads 12.50. */
fun money(value: Double): String = String.format(Locale.ROOT, "%.2f", value)

/**
 * Both money overloads compile to a static method that takes one double. The JvmName gives the
 * extension a different JVM name, so the two do not clash.
 */
@JvmName("moneyOf")
fun Double.money(): String = money(this)

/** An amount as a user types it, with no trailing zeros: 35, 12.5. */
fun plainAmount(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

/** Short amount for a calendar cell: 35, 12.5, 1.2万. */
fun compactAmount(value: Double): String {
    // Values of 10,000 or more are shown in units of 万 with one decimal. For example, 12,345
    // becomes "1.2万", and 20,000 becomes "2.0万" and then "2万" after the replace. Smaller values,
    // including negatives, fall through to plainAmount.
    if (value >= 10_000) return String.format(Locale.ROOT, "%.1f万", value / 10_000).replace(".0万", "万")
    // BigDecimal.valueOf works from the double's shortest decimal text, so 12.5 stays 12.5.
    // toPlainString matters because 100.0 with its zeros stripped is 1E+2, which it prints as
    // "100".
    return plainAmount(value)
}

/**
 * With a null interactionSource and a null indication, the element still gets click handling and
 * accessibility semantics but shows no ripple or press highlight.
 */
fun noRippleClickable(modifier: Modifier, onClick: () -> Unit): Modifier =
    modifier.clickable(interactionSource = null, indication = null, onClick = onClick)

/**
 * categoryVisual uses the first pair whose list contains the exact category name. There is no
 * substring matching, so "餐饮外卖" gets the default Receipt icon. No name appears in two lists, so
 * the order of the pairs does not change the result today.
 */
private val categoryIcons: List<Pair<List<String>, ImageVector>> = listOf(
    listOf("餐饮", "零食", "水果") to Icons.Rounded.Restaurant,
    listOf("饮料", "饮品", "酒水") to Icons.Rounded.LocalCafe,
    listOf("交通", "旅行") to Icons.Rounded.DirectionsBus,
    listOf("购物", "日用品", "服饰", "护肤美妆", "数码", "礼物") to Icons.Rounded.ShoppingCart,
    listOf("房租", "水电", "话费", "网费") to Icons.Rounded.Home,
    listOf("医疗") to Icons.Rounded.LocalHospital,
    listOf("学习", "AI") to Icons.Rounded.School,
    listOf("娱乐", "运动", "宠物") to Icons.Rounded.SportsEsports,
    listOf("工资", "奖金", "兼职", "理财收益") to Icons.Rounded.Payments,
    listOf("还款", "转账", "礼金") to Icons.Rounded.AccountBalanceWallet,
)

/**
 * This is read once, when the top-level values are initialized. The icon colour follows the
 * category name being in this list, not the entry's own type field.
 */
private val incomeCategoryNames = QuickAccountingContext.categories.filter { it.type == "income" }.map { it.name }

fun categoryVisual(categoryName: String): CategoryVisual {
    // An unknown or empty category name falls back to Icons.Rounded.Receipt and the primary
    // colours.
    val icon = categoryIcons.firstOrNull { categoryName in it.first }?.second ?: Icons.Rounded.Receipt
    return if (categoryName in incomeCategoryNames) {
        CategoryVisual(icon, Income, IncomeSoft)
    } else {
        CategoryVisual(icon, Primary, PrimarySoft)
    }
}

/** Moves an entry to another category; an income category makes it income, any other expense. */
fun BookkeepingEntry.withCategory(category: Category): BookkeepingEntry = copy(
    categoryId = category.id,
    categoryName = category.name,
    type = if (category.type == "income") "income" else "expense",
    transactionKind = category.type,
)

/**
 * The next deposit of a plan: the 52-week and 365-day plans grow by their step each period, the
 * reverse plan shrinks, the flexible plan suggests what is left of its target.
 */
fun nextSavingsAmount(plan: SavingsPlanItem): Double {
    // The step is kept at 1 or more, so a growing plan with a zero periodAmount still suggests a
    // positive deposit. The period is capped at totalPeriods, so a finished plan keeps suggesting
    // its last step instead of a larger one.
    val step = plan.periodAmount.coerceAtLeast(1.0)
    val period = (plan.completedPeriods + 1).coerceAtMost(plan.totalPeriods)
    // Take a step of 10 with 3 periods done. weeks52 gives 10 × 4 = 40. weeks52_reverse with 52
    // periods gives 10 × 49 = 490, and never less than one step. flexible with a target of 1000
    // and 1200 saved gives 0. Unknown types return the raw periodAmount, not the adjusted step.
    return when (plan.type) {
        "weeks52", "days365" -> step * period
        "weeks52_reverse" -> step * (plan.totalPeriods - plan.completedPeriods).coerceAtLeast(1)
        "flexible" -> (plan.targetAmount - plan.savedAmount).coerceAtLeast(0.0)
        else -> plan.periodAmount
    }
}

/**
 * The padding comes after verticalScroll, so it sits inside the scrolling content and scrolls away
 * with it. A child here gets unbounded height, so it cannot fill the remaining height itself.
 */
@Composable
fun PageColumn(gap: Dp = 12.dp, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(gap),
        content = content,
    )
}

/**
 * A blank subtitle adds no row, so the default "" leaves only the title above the content.
 */
@Composable
fun SectionCard(title: String, subtitle: String = "", content: @Composable ColumnScope.() -> Unit) {
    val palette = localAppPalette.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = palette.surface),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
            if (subtitle.isNotBlank()) Text(subtitle, color = palette.muted, fontSize = 12.sp)
            content()
        }
    }
}

/**
 * The category name doubles as the icon's content description for screen readers. The circle and
 * the tint come from categoryVisual.
 */
@Composable
fun EntryCategoryIcon(categoryName: String) {
    val visual = categoryVisual(categoryName)
    Surface(shape = CircleShape, color = visual.soft, modifier = Modifier.size(34.dp)) {
        Box(contentAlignment = Alignment.Center) {
            Icon(visual.icon, contentDescription = categoryName, tint = visual.color, modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * The whole row is the click target. The icon is marked decorative because the title text already
 * describes the action.
 */
@Composable
fun EntryMoreActionRow(icon: ImageVector, title: String, subtitle: String, tint: Color, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = tint)
        Column {
            Text(title, fontWeight = FontWeight.Bold)
            Text(subtitle, color = localAppPalette.current.muted, fontSize = 12.sp)
        }
    }
}

/** One row per entry: icon, item and details, signed amount, and a menu of its actions. */
@Composable
fun EntryList(
    entries: List<BookkeepingEntry>,
    emptyText: String,
    onView: (BookkeepingEntry) -> Unit,
    onEdit: (BookkeepingEntry) -> Unit,
    onTag: (BookkeepingEntry) -> Unit,
    onDelete: (String) -> Unit,
) {
    val palette = localAppPalette.current
    // An empty list shows only emptyText and returns early, so none of the remembered menu state
    // is created.
    if (entries.isEmpty()) {
        Text(emptyText, color = palette.muted, fontSize = 13.sp)
        return
    }
    // remember inside the loop is tied to the loop position. Keying it on entry.id resets a row's
    // open-menu flag when a different entry moves into that position, so a menu does not stay open
    // for the wrong entry.
    entries.forEach { entry ->
        var menuOpen by remember(entry.id) { mutableStateOf(false) }
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onView(entry) }.padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EntryCategoryIcon(entry.categoryName)
            Column(Modifier.weight(1f)) {
                Text(entry.item, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(groupedEntrySubtitle(entry), color = palette.muted, fontSize = 12.sp, maxLines = 1)
            }
            // Only isIncome decides the sign and colour, so transfers or any other type are shown
            // as outgoing.
            Text(
                (if (isIncome(entry)) "+" else "-") + money(entry.amount),
                color = if (isIncome(entry)) Income else palette.expense,
                fontWeight = FontWeight.Bold,
            )
            Box {
                IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Rounded.MoreVert, contentDescription = "更多操作")
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Each item closes the menu before running its action. The menu is then
                    // already closed when the action opens a page or removes the entry from the
                    // list.
                    listOf<Pair<String, () -> Unit>>(
                        "查看" to { onView(entry) },
                        "编辑" to { onEdit(entry) },
                        "标签" to { onTag(entry) },
                        "删除" to { onDelete(entry.id) },
                    ).forEach { (label, action) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = {
                            menuOpen = false
                            action()
                        })
                    }
                }
            }
        }
    }
}

/**
 * The month budget card: what is left, how much of it is spent, and the day / week / month rows; the card opens
 * through [onClick], each row through its own callback.
 */
@Composable
fun BudgetOverviewSection(
    onClick: () -> Unit,
    overview: BudgetOverview,
    amount: Long,
    ratio: Double,
    rows: List<Pair<BudgetReminder, () -> Unit>> =
        listOf(overview.day, overview.week, overview.month).map { it to onClick },
) {
    // By default all three rows open the same target as the card. A caller passes rows to give a
    // period its own destination.
    val palette = localAppPalette.current
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = palette.surface),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("本月预算剩余", color = palette.muted, fontSize = 12.sp)
            // amount is a whole number with no decimals. A negative value means the month is
            // overspent and is drawn in the expense colour.
            Text(
                "¥$amount",
                fontWeight = FontWeight.ExtraBold,
                fontSize = 24.sp,
                color = if (amount < 0) palette.expense else MaterialTheme.colorScheme.onSurface,
            )
            // The ratio is clamped to 0..1. Overspending shows a full bar instead of an
            // out-of-range progress value, and a negative ratio shows an empty one.
            LinearProgressIndicator(
                progress = { ratio.toFloat().coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                trackColor = palette.chartTrack,
            )
            rows.forEach { (reminder, open) ->
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = open),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(reminder.period, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    // The spent and budget parts use two decimals. The text turns to the expense
                    // colour once the period's spending is above its budget.
                    Text(
                        "已花 ¥${money(reminder.spent)} / 预算 ¥${money(reminder.budget)}",
                        color = if (reminder.exceeded) palette.expense else palette.muted,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

@Composable
internal fun BudgetCategoryPickerItem(option: BudgetCategoryOption, onClick: () -> Unit) {
    // The chip background comes from the current palette, so the tile follows the light or dark
    // theme. The label is cut to one line.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = localAppPalette.current.chip,
    ) {
        Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            EntryCategoryIcon(option.categoryName)
            Text(option.label, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/** Moves the visible month by delta and keeps the selected day inside it. */
fun switchMonth(month: MutableState<YearMonth>, selectedDate: MutableState<LocalDate>, delta: Long) {
    // Both the new month and the new selected date are worked out from the current values before
    // either state is written.
    val shifted = shiftedCalendarDate(month.value, selectedDate.value, delta)
    month.value = shifted.first
    selectedDate.value = shifted.second
}

internal fun openDetailPage(
    detailPage: MutableState<HomeDetailPage?>,
    detailVisible: MutableState<Boolean>,
    page: HomeDetailPage,
) {
    // The page is set before the visible flag, so the page content already exists when visibility
    // turns on.
    detailPage.value = page
    detailVisible.value = true
}

/** Hides the page at once and forgets it after the closing animation. */
internal fun closeDetailPage(
    scope: CoroutineScope,
    detailVisible: MutableState<Boolean>,
    detailPage: MutableState<HomeDetailPage?>,
) {
    detailVisible.value = false
    // The 250 ms delay lets the closing animation keep drawing the old page. The check skips the
    // clearing when the page was opened again within that time, so a quick reopen is not wiped
    // out.
    scope.launch {
        delay(250)
        if (!detailVisible.value) detailPage.value = null
    }
}

/** Splits the typed text on spaces, commas and # into tags, adds the new ones and clears the text. */
fun addInputTags(input: MutableState<String>, selectedTags: MutableState<List<String>>) {
    // The split treats whitespace, the ASCII comma, the full-width comma, # and 、 as separators.
    // For example, "午餐，外卖 #公司" yields 午餐, 外卖 and 公司.
    val typed = input.value.split(Regex("[\\s,，#、]+")).map { it.trim() }.filter { it.isNotBlank() }
    // distinct keeps the first occurrence of each tag, so tags that were already selected keep
    // their place and repeated input adds nothing. The text is cleared even when no tag was found.
    selectedTags.value = (selectedTags.value + typed).distinct()
    input.value = ""
}

/**
 * Only marks the item as the one being edited. The templates list does not change until the editor
 * saves.
 */
fun editQuickTemplate(item: QuickTemplateItem, editingTemplateState: MutableState<QuickTemplateItem?>) {
    editingTemplateState.value = item
}

fun deleteQuickTemplate(
    item: QuickTemplateItem,
    itemsState: MutableState<List<QuickTemplateItem>>,
    editingTemplateState: MutableState<QuickTemplateItem?>,
) {
    // Matching is by id, so every template with that id is removed. Clearing the editing state
    // stops an open editor from holding a template that no longer exists.
    itemsState.value = itemsState.value.filterNot { it.id == item.id }
    if (editingTemplateState.value?.id == item.id) editingTemplateState.value = null
}

fun hideAssistantKeyboard(focusManager: FocusManager, keyboardController: SoftwareKeyboardController?) {
    // Focus is cleared first, and the keyboard is hidden only when a controller is available. With
    // a null controller, only the focus is dropped.
    focusManager.clearFocus()
    keyboardController?.hide()
}
