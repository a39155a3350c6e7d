package com.raldera.quickaccounting

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private val today = LocalDate.now()

    /** Signs in and sets the month budget. */
    private fun signInWithBudget(budget: Double): String = server.signIn().also { token ->
        server.call("PATCH", "/api/v1/settings", JSONObject().put("monthlyBudget", budget), token)
    }

    private fun openTab(label: String, marker: String) {
        server.launchApp()
        compose.awaitText(label)
        compose.onNodeWithText(label).performClick()
        compose.awaitText(marker)
    }

    private fun chip(label: String) = compose.onNode(hasText(label) and isSelectable()).performScrollTo().performClick()

    private fun awaitGone(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun homeOverviewShowsMonthSpentAndRemainingBudget() {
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
        openTab("首页", "旧账")
        chip("本月")
        awaitGone("旧账")
        compose.onNodeWithText("午餐").assertExists()
        chip("收入")
        awaitGone("午餐")
        compose.onNodeWithText("发薪").assertExists()
    }

    @Test
    fun budgetDetailOpensWithAdviceAndCloses() {
        val token = signInWithBudget(100.0)
        server.addEntry(token, "聚餐", 150.0, date = today.toString())
        openTab("首页", "本月预算剩余")
        compose.onNodeWithText("本月预算剩余").performClick()
        compose.awaitText("预算详情")
        compose.awaitText("本月已超支 ¥50.00", substring = true)
        compose.onNodeWithText("关闭").performClick()
        compose.awaitText("本月预算剩余")
        awaitGone("预算详情")
    }

    @Test
    fun statsMonthTotalsAndCategoriesFollowThePeriod() {
        val token = server.signIn()
        server.addEntry(token, "午餐", 25.0, date = today.toString())
        server.addEntry(token, "打车", 40.0, categoryName = "交通", date = today.toString())
        server.addEntry(token, "发薪", 5000.0, categoryName = "工资", date = today.toString(), type = "income")
        server.addEntry(token, "电影", 60.0, categoryName = "娱乐", date = today.minusMonths(1).toString())
        openTab("统计", "¥65.00")
        listOf("¥5000.00", "¥4935.00", "¥40.00 · 1 笔 · 62%", "¥25.00 · 1 笔 · 38%").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("交通").performScrollTo().performClick()
        compose.awaitText("$today  打车")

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
        compose.awaitText(if (previous.year == today.year) "¥125.00" else "¥65.00")
    }
}
