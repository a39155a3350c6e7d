/*
 * Runs the assistant chat screen of the real MainActivity under Robolectric against a server
 * process that StubServerRule starts for each test. Each test calls openChat first. It signs in
 * through the server's API and can seed data with the token before the app starts, then opens the
 * chat and waits until the quick inputs are enabled. The test then taps, types or drags in the UI.
 * Outcomes are checked on the server over HTTP, in the app's shared preferences or on the
 * clipboard.
 */
package com.raldera.quickaccounting

import android.Manifest
import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.raldera.quickaccounting.ui.AppViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AssistantChatTest {
    private val server = StubServerRule()
    private val compose = createEmptyComposeRule()

    /**
     * The server rule is the outer link, so its base URL exists before the compose rule starts.
     * Its after() also closes the launched activities and stops the process only once the compose
     * rule has finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /** Signs in, opens the Home tab and its 记账助手 button; returns the token. */
    private fun openChat(prepare: (String) -> Unit = {}): String {
        // signIn must come before launchApp, because launchApp writes the saved token into the
        // preferences once and then forgets it.
        val token = server.signIn()
        // Seeding runs before launch, so the app's first load already sees the seeded entries or
        // sessions.
        prepare(token)
        server.launchApp()
        compose.awaitText("首页")
        compose.onNodeWithText("首页").performClick()
        compose.onNodeWithText("记账助手").performClick()
        compose.awaitText("按住说话")
        // the quick inputs are enabled once the session is known
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithText("早餐 20").assertIsEnabled() }.isSuccess }
        return token
    }

    private fun send(text: String) {
        // onNode fails if more than one node matches, so this relies on the chat having a single
        // editable text field.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    /**
     * Counts nodes whose text contains the string by default; pass substring = false for an exact
     * match.
     */
    private fun count(text: String, substring: Boolean = true) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    /** Opens the session list and returns the row titled [title] once it shows. */
    private fun sessionRow(title: String): SemanticsNodeInteraction {
        // The list loads asynchronously, so the row is polled for. Limiting the match to nodes
        // inside a dialog keeps the same title in the chat behind it from matching.
        compose.onNodeWithContentDescription("\u4f1a\u8bdd\u5217\u8868").performClick()
        val row = hasText(title) and hasAnyAncestor(isDialog())
        compose.waitUntil(15_000) { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(row)
    }

    @Test
    fun confirmingADraftSavesItsEntry() {
        val token = openChat()
        send("早餐 20")
        compose.awaitText("请确认", substring = true)
        compose.onNodeWithText("确认").performClick()
        compose.awaitText("已保存一笔记录")
        // "早餐 20" must be split into item 早餐 and amount 20, and exactly one entry may be stored.
        val entries = server.entries(token)
        assertEquals(1, entries.length())
        assertEquals("早餐", entries.getJSONObject(0).getString("item"))
        assertEquals(20.0, entries.getJSONObject(0).getDouble("amount"), 0.0)
    }

    @Test
    fun cancellingADraftFromAQuickInputSavesNothing() {
        val token = openChat()
        compose.onNodeWithText("早餐 20").performClick()
        compose.awaitText("请确认", substring = true)
        compose.onNodeWithText("取消").performClick()
        compose.awaitText("已取消")
        compose.waitForIdle()
        // The exact match keeps "请确认" from counting, so this checks that no confirm button is left
        // after cancelling.
        assertEquals(0, count("确认", substring = false))
        assertEquals(0, server.entries(token).length())
    }

    // A text field in a dialog window never gets idle under a w/h screen qualifier
    // (robolectric/robolectric#8460), so this test runs on the default screen size.
    @Test
    @Config(qualifiers = "xhdpi")
    fun anEditedDraftIsSavedAsEdited() {
        val token = openChat()
        compose.onNodeWithText("早餐 20").performClick()
        compose.awaitText("请确认", substring = true)
        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("项目").performTextReplacement("午餐")
        compose.onNodeWithText("金额").performTextReplacement("25")
        compose.onNodeWithText("\u786e\u8ba4\u4fee\u6539").performClick()
        // The edited expense shows as a negative amount with two decimals once the edit dialog
        // closes.
        compose.awaitText("-25.00")
        compose.awaitText("午餐")
        // the edit is sent in the background: let it reach the stand-in before confirming
        repeat(10) { Thread.sleep(100); compose.waitForIdle() }
        compose.onNodeWithText("确认").performClick()
        compose.awaitText("已保存一笔记录")
        val entry = server.entries(token).getJSONObject(0)
        assertEquals(25.0, entry.getDouble("amount"), 0.0)
        assertEquals("午餐", entry.getString("item"))
    }

    @Test
    fun spendingQuestionIsAnsweredFromTheLedger() {
        openChat { token ->
            val today = LocalDate.now()
            // Today's 25 + 15.5 = 40.50 over 2 entries is expected; yesterday's 80 must not be
            // counted.
            server.addEntry(token, "午餐", 25.0, date = today.toString())
            server.addEntry(token, "打车", 15.5, categoryName = "交通", date = today.toString())
            server.addEntry(token, "晚餐", 80.0, date = today.minusDays(1).toString())
        }
        send("今天花了多少")
        compose.awaitText("今天支出 ¥40.50，共 2 笔")
    }

    /** Sessions are listed by their first message and the time they last changed, as yyyy-MM-dd HH:mm. */
    @Test
    fun eachSessionKeepsItsMessages() {
        val token = openChat()
        send("你好")
        compose.awaitText("我可以帮你", substring = true)
        compose.onNodeWithContentDescription("\u65b0\u5efa\u4f1a\u8bdd").performClick()
        // The new session is empty, so waiting for 你好 to vanish shows the switch has happened
        // before the next message is sent.
        compose.waitUntil(15_000) { count("你好") == 0 }
        send("日报")
        compose.awaitText("账本日报")
        // The reply has finished only once 完成 shows, so the session list read next has both
        // sessions with their final update times.
        compose.awaitText("完成")
        val first = sessionRow("你好")
        // Each session the server lists must show in the dialog with its title and updatedAt. The
        // time is converted to Asia/Shanghai and formatted as yyyy-MM-dd HH:mm, so a row with the
        // wrong zone or format fails.
        val listed = server.call("GET", "/api/v1/assistant/sessions", token = token).getJSONArray("data")
        repeat(listed.length()) { i ->
            val session = listed.getJSONObject(i)
            val time = OffsetDateTime.parse(session.getString("updatedAt"))
                .atZoneSameInstant(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
            compose.onNode(hasText(session.getString("title")) and hasText(time) and hasAnyAncestor(isDialog()))
                .assertExists()
        }
        // The row found before the server check is still in the open dialog, so clicking it
        // switches back to the first session.
        first.performClick()
        compose.awaitText("你好")
        assertEquals(0, count("账本日报"))
        // sessionRow opens the list again, since picking a session closes it.
        sessionRow("日报").performClick()
        compose.awaitText("账本日报")
        assertEquals(0, count("你好"))
    }

    @Test
    fun aLongSessionOpensOnItsNewestMessages() {
        openChat { token ->
            val sid = server.call("POST", "/api/v1/assistant/sessions", JSONObject(), token)
                .getJSONObject("data")
                .getString("id")
            (List(50) { "你好" } + "最后一句").forEach {
                // Fifty-one messages are posted one at a time, so 最后一句 is the newest.
                server.call("POST", "/api/v1/assistant/sessions/$sid/messages", JSONObject().put("content", it), token)
            }
        }
        compose.awaitText("最后一句")
    }

    @Test
    fun clientActionsSetThemeAndSettingsRefreshTheLedgerAndOpenATab() {
        val token = openChat()
        send("切换深色模式，月预算改成 5000")
        compose.awaitText("设置已保存")
        // The theme is checked in local preferences, while the budget is checked on the server,
        // since the one message drives both actions.
        assertTrue(server.prefs().getBoolean(AppViewModel.KEY_DARK_THEME, false))
        assertEquals(
            5000.0,
            server.call("GET", "/api/v1/data", token = token).getJSONObject("settings").getDouble("monthlyBudget"),
            0.0,
        )
        // The entry is added behind the app's back after it loaded, so the stats row below shows
        // it only if the refresh action reloaded the ledger.
        server.addEntry(token, "午餐", 25.0, date = LocalDate.now().toString())
        send("刷新账本，打开统计")
        // One expense of 25 makes a single category that takes all of the spending, hence 1 笔 and
        // 100%.
        compose.awaitText("¥25.00 · 1 笔 · 100%")
    }

    @Test
    fun copyPutsTheMessageOnTheClipboard() {
        openChat()
        send("你好")
        compose.awaitText("我可以帮你", substring = true)
        // A long press on the user's own message opens its menu; the item is then found by its
        // label.
        compose.onNodeWithText("你好").performTouchInput { longClick() }
        compose.onNodeWithText("\u590d\u5236").performClick()
        compose.waitForIdle()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        assertEquals("你好", clipboard.primaryClip?.getItemAt(0)?.text?.toString())
    }

    @Test
    fun holdAndReleaseSendsVoiceAndSlideUpCancels() {
        // Robolectric's AudioRecord fills every read at once; pace it like a 16 kHz 16-bit mono microphone
        val reads = AtomicInteger()
        // At 16 000 samples per second with 2 bytes each, audio arrives at 32 bytes per ms. A read
        // of 3 200 bytes therefore sleeps 100 ms.
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(
                audioData: ByteArray,
                offsetInBytes: Int,
                sizeInBytes: Int,
                isBlocking: Boolean,
            ): Int {
                Thread.sleep(sizeInBytes / 32L)
                // Counting reads lets the test wait until the recorder has actually taken in
                // audio.
                reads.incrementAndGet()
                return sizeInBytes
            }
        } }
        // The permission is granted before launch, so holding the button records instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        try {
            openChat()
            // Cancel first, while no earlier notice's 2.5 s timer runs that could clear 已取消 before it shows
            compose.onNodeWithText("按住说话").performTouchInput { down(center); moveBy(Offset(0f, -400f)) }
            // Dragging 400 px upward from the button's centre moves the pointer into the cancel
            // zone, which the label confirms.
            compose.awaitText("松开取消")
            compose.onNodeWithText("松开取消").performTouchInput { up() }
            compose.awaitText("已取消")

            // Reads made during the cancelled recording are reset so they don't count toward the
            // next one.
            reads.set(0)
            compose.onNodeWithText("按住说话").performTouchInput { down(center) }
            compose.awaitText("松开发送")
            val deadline = System.currentTimeMillis() + 15_000
            while (reads.get() < 5 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            // Advancing event time by 600 ms makes the press long enough, in gesture time, to
            // count as a hold before the release.
            compose.onNodeWithText("松开发送").performTouchInput { advanceEventTime(600); up() }
            compose.awaitText("audio/wav，16000 Hz，16 位，单声道", substring = true)
            assertEquals(0, count("语音 0.0 秒"))
            compose.awaitText("我可以帮你", substring = true)
            // After the reply there must be exactly one audio/wav node, so the voice message was
            // sent only once.
            assertEquals(1, count("audio/wav"))
        } finally {
            // The source provider is static, so it is cleared even when the test fails to keep the
            // pacing out of later tests.
            ShadowAudioRecord.clearSource()
        }
    }
}
