/*
 * Exercises the one-sentence quick entry sheet opened from the calendar's 新增 button. A test types
 * a sentence, presses 记一笔, and then checks the message, the review drafts, or the entries the
 * server stored. Settings patched before launch select the mode: quickSaveNeedsReview false saves
 * without review, quickEntryAlwaysUseAi sends sentences to the AI, and with neither set the drafts
 * wait for 确认保存. The default time zone is set to Asia/Shanghai before each test and restored after
 * it.
 */
package com.raldera.quickaccounting

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.TimeZone

/**
 * The quick entry sheet opened from the calendar's 新增 button, against the stand-in. Robolectric
 * never idles with a text field in a dialog on screens wider than 320dp (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp-xhdpi")
class QuickEntryTest {
    private val server = StubServerRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    // The parser dates entries in the app's zone (Asia/Shanghai), the calendar in the device's.
    private val deviceZone = TimeZone.getDefault()

    @Before
    fun deviceInAppZone() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))

    @After
    fun restoreZone() = TimeZone.setDefault(deviceZone)

    /**
     * Settings are patched before launch so the app starts with them. The token is returned for
     * the server checks that follow.
     */
    private fun signInWith(settings: JSONObject? = null): String {
        val token = server.signIn()
        settings?.let { server.call("PATCH", "/api/v1/settings", it, token) }
        server.launchApp()
        compose.openCalendar()
        compose.onNodeWithContentDescription("新增").performClick()
        compose.awaitText("一句话记账")
        return token
    }

    private fun record(sentence: String) {
        compose.onNodeWithText("一句话记账").performTextInput(sentence)
        compose.onNodeWithText("记一笔").performClick()
    }

    /**
     * Turns the server's JSON array into a list of objects so that their fields can be mapped.
     */
    private fun saved(token: String) = server.entries(token).let { all -> List(all.length()) { all.getJSONObject(it) } }

    @Test
    fun twoAmountSentenceSavesTwoEntriesListedOnTheDay() {
        val token = signInWith(JSONObject().put("quickSaveNeedsReview", false))
        // Two amount clauses separated by a comma produce two entries, which are saved without
        // review under this setting.
        record("午餐 25，打车 18")
        compose.awaitText("已保存 2 笔记录")
        assertEquals(
            setOf("午餐" to 25.0, "打车" to 18.0),
            saved(token).map { it.getString("item") to it.getDouble("amount") }.toSet(),
        )
        compose.awaitText("午餐")
        compose.awaitText("打车")
    }

    @Test
    fun everyEntryOfASentenceTheAiCannotClassifyIsLeftForReview() {
        // xyz is 其他支出 locally and the stand-in finds no category for it: nothing is saved, nothing dropped.
        val token = signInWith(JSONObject().put("quickSaveNeedsReview", false))
        record("晚饭38元 买xyz 16")
        compose.awaitText("晚饭 · 其他支出 · 38.00")
        compose.awaitText("xyz · 其他支出 · 16.00")
        // Even with review turned off, no entry reaches the server.
        assertEquals(0, server.entries(token).length())
    }

    @Test
    fun blankTextShowsTheParserMessage() {
        signInWith()
        compose.onNodeWithText("记一笔").performClick()
        // Pressing 记一笔 with an empty field shows the parser's prompt.
        compose.awaitText("请输入一句话账单，例如：一碗羊肉米线22元")
    }

    @Test
    fun reviewModeSavesOnlyAfterConfirming() {
        val token = signInWith()
        record("午餐 25，打车 18")
        compose.awaitText("确认保存")
        assertEquals(0, server.entries(token).length())
        // Removing the second draft (打车) leaves a single 金额 field, so onNodeWithText finds one
        // match. That field's 25 is then replaced with 28.
        compose.onAllNodesWithText("移除")[1].performScrollTo().performClick()
        compose.onNodeWithText("金额").performTextReplacement("28")
        compose.onNodeWithText("确认保存").performScrollTo().performClick()
        compose.awaitText("已保存一笔记录")
        assertEquals(
            listOf(Triple("午餐", 28.0, "餐饮")),
            saved(token).map { Triple(it.getString("item"), it.getDouble("amount"), it.getString("categoryName")) },
        )
    }

    @Test
    fun lowConfidenceSentenceIsSavedInTheCategoryTheAiChose() {
        // Locally 买球 is 其他支出 and needs review; the stand-in's quick-category picks 运动; 省钱 mode marks the note.
        val token = signInWith(JSONObject().put("quickEntryAlwaysUseAi", true))
        compose.onNodeWithText("省钱").performClick()
        record("买球 30")
        compose.awaitText("AI 已保存一笔记录")
        // The item is saved as 球, without 买. The note comes from the 省钱 toggle pressed before
        // recording.
        assertEquals(
            listOf(Triple("球", "运动", "省钱")),
            saved(token).map { Triple(it.getString("item"), it.getString("categoryName"), it.getString("note")) },
        )
    }

    @Test
    fun alwaysAiSendsASentenceTheParserCannotReadToTheAi() {
        signInWith(JSONObject().put("quickEntryAlwaysUseAi", true))
        record("xyz")
        compose.awaitText("没有识别出完整账单，请手动确认")
        // The AI finds no amount, so the draft is left at 0.00 for manual completion.
        compose.awaitText("xyz · 其他支出 · 0.00")
    }

    @Test
    fun lowConfidenceSentenceUnderReviewShowsTheAiDraft() {
        val token = signInWith()
        record("买球 30")
        // In review mode the draft already shows the AI's category, and that category is the one
        // saved.
        compose.awaitText("运动")
        compose.onNodeWithText("确认保存").performScrollTo().performClick()
        compose.awaitText("已保存一笔记录")
        assertEquals(listOf("运动"), saved(token).map { it.getString("categoryName") })
    }

    @Test
    fun templateTapSavesItsEntry() {
        val token = signInWith()
        // Tapping this template saves at once with no review step, which fixes the category name
        // and id checked below.
        compose.onNodeWithText("咖啡 18").performScrollTo().performClick()
        compose.awaitText("已保存一笔记录")
        val entry = saved(token).single()
        assertEquals(
            listOf("咖啡", 18.0, "饮料", "cat_drink"),
            listOf(
                entry.getString("item"),
                entry.getDouble("amount"),
                entry.getString("categoryName"),
                entry.getString("categoryId"),
            ),
        )
        compose.awaitText("咖啡")
    }
}
