/*
 * Drives the calendar and home lists of the real app under Robolectric to view, edit,
 * recategorise, tag and delete a single entry. Each test signs in and seeds or configures the
 * server before launching, so the first load holds the entry. Each action goes through the entry's
 * overflow menu via entryAction. awaitServer then polls the server until its only entry shows the
 * change, since the app sends changes in the background. The first test also closes the activity
 * and launches it again to check that the changes come back from the server.
 */
package com.raldera.quickaccounting

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

/**
 * View, edit, category, tags and delete of a calendar entry, checked on the stand-in and after a
 * reboot. Robolectric never idles with a text field in a dialog on screens wider than 320dp
 * (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp-xhdpi")
class EntryActionsTest {
    private val server = StubServerRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * Acts on the first 更多操作 button, scrolled into view; the tests keep a single entry on the
     * list, so that is the one under test.
     */
    private fun entryAction(label: String) {
        compose.onAllNodesWithContentDescription("更多操作").onFirst().performScrollTo().performClick()
        compose.onNodeWithText(label).performClick()
    }

    /**
     * Polls the server's data on every waitUntil round for up to 10 s. It passes only when there
     * is exactly one entry and the check holds for it.
     */
    private fun awaitServer(token: String, check: (JSONObject) -> Boolean) =
        compose.waitUntil(10_000) { server.entries(token).let { it.length() == 1 && check(it.getJSONObject(0)) } }

    @Test
    fun editCategoryAndTagsReachTheServerAndSurviveReboot() {
        val token = server.signIn()
        server.addEntry(token, "午餐", 25.0, date = LocalDate.now().toString())
        // The scenario is kept so it can be closed later; launching again after that is the
        // reboot.
        val first = server.launchApp()
        compose.openCalendar()
        compose.awaitText("午餐")

        entryAction("编辑")
        compose.onNodeWithText("项目").performTextReplacement("工作午餐")
        compose.onNodeWithText("金额").performTextReplacement("30")
        // The seeded note is empty, so input appends 加班 as the whole note.
        compose.onNodeWithText("备注").performTextInput("加班")
        compose.onNodeWithText("保存").performClick()
        awaitServer(token) {
            it.getString("item") == "工作午餐" && it.getDouble("amount") == 30.0 && it.getString("note") == "加班"
        }

        entryAction("查看")
        compose.onNodeWithText("改分类").performClick()
        compose.onNodeWithText("改为交通").performClick()
        // Changing the category must update both the name and the id that goes with it.
        awaitServer(token) { it.getString("categoryName") == "交通" && it.getString("categoryId") == "cat_transport" }

        entryAction("标签")
        compose.onNodeWithText("家庭").performClick()
        compose.onNodeWithText("自定义标签").performTextInput("出差")
        compose.onNodeWithText("添加").performClick()
        compose.onNodeWithText("保存").performClick()
        // The preset 家庭 carries an id, while the custom 出差 exists only by name, so tagNames has
        // two items in the order they were picked and tagIds has one.
        awaitServer(token) {
            it.getJSONArray("tagNames").toString() == """["家庭","出差"]""" &&
                it.getJSONArray("tagIds").toString() == """["tag_family"]"""
        }

        // The token stays in the preferences after the first launch, so the second launch starts
        // signed in and loads from the server.
        first.close()
        server.launchApp()
        compose.openCalendar()
        compose.awaitText("工作午餐")
        // The row's subtitle joins category and note with " · ", then the tags each prefixed by #.
        compose.awaitText("交通 · 加班 · #家庭 #出差")
    }

    @Test
    fun viewShowsTheFieldsAndDeletes() {
        val token = server.signIn()
        server.addEntry(token, "午餐", 25.0, date = LocalDate.now().toString())
        server.launchApp()
        compose.openCalendar()
        compose.awaitText("午餐")
        entryAction("查看")
        // Each line follows from addEntry's defaults: type expense, category 餐饮, time 12:00 and
        // rawText equal to the item.
        listOf("金额：25.00", "类型：支出", "分类：餐饮", "时间：12:00", "原文：午餐").forEach { compose.awaitText(it) }
        compose.onNodeWithText("删除").performClick()
        compose.awaitText("记录已删除")
        assertEquals(0, server.entries(token).length())
    }

    @Test
    fun pendingEntryIsEditedAndDeletedOnThePendingList() {
        // The stand-in finds no category for xyz, so it stays on the home list as a pending ai-review entry.
        val token = server.signIn()
        // PATCH works here because the server rule enabled it on the JVM in before(). With AI
        // always on, quick entries go to the AI path.
        server.call("PATCH", "/api/v1/settings", JSONObject().put("quickEntryAlwaysUseAi", true), token)
        server.launchApp()
        compose.openCalendar()
        compose.onNodeWithContentDescription("新增").performClick()
        compose.onNodeWithText("一句话记账").performTextInput("买xyz 16")
        compose.onNodeWithText("记一笔").performClick()
        // The result card shows item, fallback category and amount once the server has answered.
        compose.awaitText("xyz · 其他支出 · 16.00")
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("首页").performClick()
        // the stand-in's answer shows as a toast over the list until it is cleared
        compose.waitUntil(10_000) { compose.onAllNodesWithText("无法判断分类").fetchSemanticsNodes().isEmpty() }

        entryAction("查看")
        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("金额").performTextReplacement("18")
        compose.onNodeWithText("保存").performClick()
        // The list shows the new amount as an expense, so the edit was saved before the next view.
        compose.awaitText("-18.00")
        entryAction("查看")
        compose.onNodeWithText("删除").performClick()
        // The UI drops the row first; the server is checked after that, so the delete request has
        // been sent.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("xyz").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, server.entries(token).length())
    }
}
