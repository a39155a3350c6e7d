/*
 * Drives the home and stats tabs end to end. Each test seeds an account, settings and entries
 * through the server rule's API helpers, launches the activity, and then reads or taps the Compose
 * tree to check the figures the screens derive from that data. The helpers cover the steps that
 * repeat: opening a tab and waiting for a marker text, clicking filter chips, waiting for a text
 * to disappear, and matching or tapping dashboard rows and cards. Every seeded date and expected
 * label is computed from today's date, so the expected totals hold in any month.
 */
package com.raldera.quickaccounting

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import com.raldera.quickaccounting.ui.money
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** The home and stats tabs, through MainActivity and the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeAndStatsTest {
    private val server = StubServerRule()
    private val compose = createEmptyComposeRule()

    /**
     * RuleChain starts the server rule before the compose rule and ends it after, so the backend
     * is already up when the UI first talks to it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private val today = LocalDate.now()

    /** Signs in and sets the month budget. */
    private fun signInWithBudget(budget: Double): String = server.signIn().also { token ->
        server.call("PATCH", "/api/v1/settings", JSONObject().put("monthlyBudget", budget), token)
    }

    /**
     * Waits for the tab [label] before tapping it, then waits for [marker], a text that belongs to
     * that tab's content, so later assertions never run against the screen that was showing
     * before.
     */
    private fun openTab(label: String, marker: String) {
        server.launchApp()
        compose.awaitText(label)
        compose.onNodeWithText(label).performClick()
        compose.awaitText(marker)
    }

    /**
     * Matching only selectable nodes picks the filter chip itself and not some other plain text
     * with the same label.
     */
    private fun chip(label: String) = compose.onNode(hasText(label) and isSelectable()).performScrollTo().performClick()

    /**
     * Polls for up to 5 seconds until no node shows [text]. A single check right after a tap could
     * still see the old list.
     */
    private fun awaitGone(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** A row of the dashboard card: its period label and its spent / budget figures. */
    private fun row(period: String) = hasText(period) and hasText("已花", substring = true)

    /** Taps [item] near its top edge, so a card is hit outside the rows and lines it holds. */
    private fun tap(item: SemanticsMatcher) =
        compose.onNode(item).performScrollTo().performTouchInput { click(Offset(centerX, 4f)) }

    @Test
    fun homeOverviewShowsMonthSpentAndRemainingBudget() {
        // Worked numbers: the budget is 1000 and spending is 25 + 75 = 100, so 1000 − 100 = 900 is
        // left. This gives the ¥900 figure and the row text 已花 ¥100.00 / 预算 ¥1000.00.
        val token = signInWithBudget(1000.0)
        server.addEntry(token, "午餐", 25.0, date = today.toString())
        server.addEntry(token, "打车", 75.0, categoryName = "交通", date = today.toString())
        openTab("首页", "本月预算剩余")
        compose.awaitText("¥900")
        compose.onNodeWithText("已花 ¥100.00 / 预算 ¥1000.00").assertExists()
    }

    @Test
    fun dateAndTypeFiltersNarrowTheList() {
        val token = server.signIn()
        server.addEntry(token, "午餐", 25.0, date = today.toString())
        server.addEntry(token, "发薪", 5000.0, categoryName = "工资", date = today.toString(), type = "income")
        server.addEntry(token, "旧账", 60.0, date = today.minusMonths(1).toString())
        // Waiting for last month's 旧账 as the marker proves the unfiltered list includes older
        // entries before any chip is tapped.
        openTab("首页", "旧账")
        // 本月 keeps today's 午餐 and drops 旧账. 收入 then keeps only the income entry 发薪 and hides the
        // expense 午餐.
        chip("本月")
        awaitGone("旧账")
        compose.onNodeWithText("午餐").assertExists()
        chip("收入")
        awaitGone("午餐")
        compose.onNodeWithText("发薪").assertExists()
    }

    @Test
    fun budgetDetailOpensWithAdviceAndCloses() {
        // Spending 150 against a budget of 100 gives the 150 − 100 = ¥50.00 overspend shown in the
        // detail advice.
        val token = signInWithBudget(100.0)
        server.addEntry(token, "聚餐", 150.0, date = today.toString())
        openTab("首页", "本月预算剩余")
        tap(hasText("本月预算剩余"))
        compose.awaitText("预算详情")
        compose.awaitText("本月已超支 ¥50.00", substring = true)
        compose.onNodeWithText("关闭").performClick()
        compose.awaitText("本月预算剩余")
        awaitGone("预算详情")
    }

    @Test
    fun dashboardItemsOpenTheirDetailPages() {
        val token = server.signIn()
        val plan = JSONObject().put("name", "旅行").put("targetAmount", 1000.0).put("savedAmount", 200.0)
        // Setting dailyBudgetMin and dailyBudgetMax both to 100 fixes today's allowance at exactly
        // ¥100.00. The single savings plan starts at 200 saved of 1000.
        server.call("PATCH", "/api/v1/settings", JSONObject().put("monthlyBudget", 3000.0).put("dailyBudgetMin", 100.0)
            .put("dailyBudgetMax", 100.0).put("savingsPlans", JSONArray().put(plan)), token)
        server.addEntry(token, "午餐", 30.0, date = today.toString())
        server.addEntry(token, "旧账", 60.0, date = today.minusMonths(1).toString())
        // 奶茶 is posted with the note 省钱. The 省钱详情 page later lists it but not 午餐, so that page
        // shows only entries carrying this note.
        server.call("POST", "/api/v1/bookkeeping", JSONObject().put("amount", 15.0).put("item", "奶茶")
            .put("categoryName", "饮料").put("date", today.toString()).put("note", "省钱"), token)
        val app = server.launchApp()
        compose.awaitText("本月预算剩余")
        // base is the monthly budget spread over the days of this month. For example, 3000 / 30 =
        // 100 a day, which makes the week budget 700.
        val base = 3000.0 / today.lengthOfMonth()
        val close = { compose.onNodeWithText("关闭").performClick() }
        // Opens the card or row, waits for its title and every expected text, and checks that last
        // month's 旧账 never shows on a detail page. It then runs [onPage], which closes the page by
        // default, and waits for the home marker again.
        fun page(item: SemanticsMatcher, title: String, vararg texts: String, onPage: () -> Unit = { close() }) {
            tap(item)
            compose.awaitText(title)
            texts.forEach { compose.awaitText(it, substring = true) }
            compose.onNodeWithText("旧账").assertDoesNotExist()
            onPage()
            compose.awaitText("本月预算剩余")
        }
        // Today's spending is 30 + 15 = 45 against 100, so 55 is left and 45% is used.
        page(row("今日"), "今日详情", "已花 ¥45.00 / 预算 ¥100.00", "剩余 ¥55.00 · 已用 45%", "午餐", "奶茶")
        page(hasText("今日可用 ¥100.00"), "今日预算详情", "剩余 ¥55.00 · 已用 45%", "· 今日 ¥100.00", "午餐")
        // This page is dismissed with the system back press instead of 关闭, which checks that back
        // also returns to home.
        page(row("本周"), "本周详情", "已花 ¥45.00 / 预算 ¥${money(base * 7)}", "午餐") {
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
        // For the month, 3000 − 45 = 2955 is left.
        page(row("本月"), "本月详情", "已花 ¥45.00 / 预算 ¥3000.00", "剩余 ¥2955.00", "午餐")
        page(hasText("日均 ¥${money(base)}", substring = true), "日均详情", "日均 ¥${money(base)} · 结转", "剩余 ¥2955.00", "午餐")
        // Deleting 奶茶 from the menu empties the page to 还没有记录. 午餐 is absent from the start because
        // it has no 省钱 note.
        page(hasText("存钱计划"), "省钱详情", "已存 ¥200.00 / 目标 ¥1000.00", "奶茶") {
            compose.onNodeWithText("午餐").assertDoesNotExist()
            compose.onNodeWithContentDescription("更多操作").performClick()
            compose.onNodeWithText("删除").performClick()
            compose.awaitText("还没有记录")
            close()
        }
    }

    @Test
    fun dashboardRowsFollowTheirSwitches() {
        server.signIn()
        server.launchApp()
        server.openProfilePage(compose, "设置")
        // The settings page is scrolled until the switch's node exists, because it may lie below
        // the visible area.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("仪表盘显示本周"))
        compose.onNodeWithText("仪表盘显示本周").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("保存设置"))
        compose.onNodeWithText("保存设置").performClick()
        compose.awaitText("设置已保存")
        compose.onNodeWithText("首页").performClick()
        compose.awaitText("本月预算剩余")
        compose.onNode(row("今日")).assertExists()
        compose.onNode(row("本月")).assertExists()
        // Clicking the switch once and saving removes only the week row. The today and month rows
        // stay.
        compose.onNode(row("本周")).assertDoesNotExist()
    }

    @Test
    fun statsMonthTotalsAndCategoriesFollowThePeriod() {
        val token = server.signIn()
        server.addEntry(token, "午餐", 25.0, date = today.toString())
        server.addEntry(token, "打车", 40.0, categoryName = "交通", date = today.toString())
        server.addEntry(token, "发薪", 5000.0, categoryName = "工资", date = today.toString(), type = "income")
        server.addEntry(token, "电影", 60.0, categoryName = "娱乐", date = today.minusMonths(1).toString())
        // The marker ¥65.00 is this month's spending, 25 + 40. Income is 5000 and the balance is
        // 5000 − 65 = 4935. Shares are 40/65 ≈ 61.5%, shown as 62%, and 25/65 ≈ 38.5%, shown as
        // 38%.
        openTab("统计", "¥65.00")
        listOf("¥5000.00", "¥4935.00", "¥40.00 · 1 笔 · 62%", "¥25.00 · 1 笔 · 38%")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Tapping a category lists its entries as the date, two spaces, then the item.
        compose.onNodeWithText("交通").performScrollTo().performClick()
        compose.awaitText("$today  打车")

        // The previous month holds only the 60 film entry, so it is both the total and 100% of its
        // category. 交通 has no entry there and disappears.
        compose.onNodeWithContentDescription("上一期").performClick()
        val previous = today.minusMonths(1)
        compose.awaitText("${previous.year}年${previous.monthValue}月")
        compose.onNodeWithText("¥60.00").assertExists()
        compose.onNodeWithText("¥60.00 · 1 笔 · 100%").assertExists()
        awaitGone("交通")
        compose.onNodeWithContentDescription("下一期").performClick()
        compose.awaitText("¥65.00")

        chip("年统计")
        compose.awaitText("${today.year}年")
        // The year total is 65 + 60 = 125 when last month falls in the same year. In January the
        // previous month belongs to last year, so only 65 counts.
        compose.awaitText(if (previous.year == today.year) "¥125.00" else "¥65.00")
    }
}
