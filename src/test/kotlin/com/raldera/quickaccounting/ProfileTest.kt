/*
 * Tests the pages under the 我的 tab: settings, category budgets, savings plans, export and update
 * checks, account and avatar, planned items, and sign-out. Each test drives the UI and then reads
 * back what the server stored through the rule's API calls. The openProfilePage extension opens
 * the tab and the named page, and every test class chains the server rule outside the compose
 * rule. Server state is polled with waitUntil instead of read once, so a test does not depend on a
 * save landing before the UI updates. ProfileNewVersionTest starts its server with a
 * latest-version option and inspects the requests queued in Robolectric's shadow DownloadManager.
 */
package com.raldera.quickaccounting

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.raldera.quickaccounting.domain.User
import com.raldera.quickaccounting.domain.todayString
import com.raldera.quickaccounting.ui.avatarContentType
import com.raldera.quickaccounting.ui.loadCachedUserAvatar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.URL

/** Opens the 我的 tab and the profile page titled [title]. */
fun StubServerRule.openProfilePage(compose: ComposeTestRule, title: String) {
    // Waiting for 我的 first ensures the bottom tabs exist, which means the app has moved past the
    // sign-in screen. The page entry is then scrolled into view, since it may sit below the fold.
    compose.awaitText("我的")
    compose.onNodeWithText("我的").performClick()
    compose.awaitText(title)
    compose.onNodeWithText(title).performScrollTo().performClick()
}

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val server = StubServerRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * Declared as a getter, so each access fetches the application context of the test that is
     * running.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Fetches the account's data through the API and returns only its settings object, which the
     * tests use to check persisted values.
     */
    private fun settings(token: String) = server.call("GET", "/api/v1/data", token = token).getJSONObject("settings")

    /**
     * onNode requires exactly one match, so this helper assumes the page has a single scrollable
     * container. It scrolls that container until a node with [text] is composed.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /**
     * A newly started flexible plan shows 0 saved against a 5000 target.
     */
    private fun startFlexiblePlan() {
        compose.awaitText("灵活存钱法")
        compose.onNodeWithText("灵活存钱法").performScrollTo().performClick()
        compose.awaitText("已存 ¥0.00 / 目标 ¥5000.00")
    }

    @Test
    fun settingsSwitchAndQuickTemplateSurviveReboot() {
        server.signIn()
        val first = server.launchApp()
        server.openProfilePage(compose, "设置")
        compose.awaitText("自动检查更新")
        // The switch is clicked once. After the relaunch it must read off, which means it was on
        // before the click.
        compose.onNodeWithText("自动检查更新").performScrollTo().performClick()
        scrollTo("分类")
        compose.onNodeWithText("名称").performTextInput("奶茶")
        compose.onNodeWithText("金额").performTextInput("16")
        compose.onNodeWithText("分类").performTextInput("饮料")
        // More than one node reads 添加 on this page, so the first one is taken.
        compose.onAllNodesWithText("添加").onFirst().performClick()
        scrollTo("保存设置")
        compose.onNodeWithText("保存设置").performClick()
        compose.awaitText("设置已保存")
        // The first activity is closed before relaunching, so the values checked afterwards come
        // from a fresh start.
        first.close()
        server.launchApp()
        server.openProfilePage(compose, "设置")
        compose.awaitText("自动检查更新")
        compose.onNodeWithText("自动检查更新").assertIsOff()
        scrollTo("奶茶")
        // A quick template is listed as category · amount, with the amount shown to two decimals.
        compose.onNodeWithText("饮料 · ¥16.00").assertExists()
    }

    @Test
    fun categoryBudgetShowsProgress() {
        val token = server.signIn()
        // The entry of 120 is above the budget of 100 entered below, so the page shows 超支.
        server.addEntry(token, "火锅", 120.0, "餐饮", date = todayString())
        server.launchApp()
        server.openProfilePage(compose, "分类预算")
        compose.awaitText("点选一个支出分类")
        compose.onNodeWithText("餐饮").performClick()
        compose.onNodeWithText("金额").performScrollTo().performTextInput("100")
        compose.onNodeWithText("保存分类预算").performScrollTo().performClick()
        compose.awaitText("已花 ¥120.00 / 预算 ¥100.00")
        compose.onNodeWithText("超支").assertExists()
        // Passes once the server's settings hold exactly one category budget.
        compose.waitUntil(10_000) { settings(token).optJSONArray("categoryBudgets")?.length() == 1 }
    }

    @Test
    fun savingsDepositAdvancesPlan() {
        val token = server.signIn()
        server.launchApp()
        server.openProfilePage(compose, "存钱计划")
        compose.awaitText("52周存钱法")
        compose.onNodeWithText("52周存钱法").performScrollTo().performClick()
        // The target equals 10 × (1 + 2 + … + 52) = 10 × 1378 = 13780. This matches a first
        // deposit of ¥10 and a week-2 deposit of ¥20.
        compose.awaitText("已存 ¥0.00 / 目标 ¥13780.00")
        compose.onNodeWithText("存入").performScrollTo().performClick()
        compose.awaitText("已存 ¥10.00 / 目标 ¥13780.00")
        compose.onNodeWithText("已完成 1/52 期").assertExists()
        compose.awaitText("第 2 周存入 ¥20.00", substring = true)
        compose.waitUntil(10_000) {
            settings(token).optJSONArray("savingsPlans")?.optJSONObject(0)?.optInt("completedPeriods") == 1
        }
        // After one deposit the server must hold exactly 10 saved, which is why the delta is 0.
        assertEquals(10.0, settings(token).getJSONArray("savingsPlans").getJSONObject(0).getDouble("savedAmount"), 0.0)
    }

    @Test
    fun exportWritesEveryEntry() {
        val token = server.signIn()
        server.addEntry(token, "午餐", 25.0, "餐饮", date = todayString())
        server.addEntry(token, "工资", 5000.0, "工资", date = todayString(), type = "income")
        server.launchApp()
        server.openProfilePage(compose, "数据与更新")
        compose.awaitText("导出账本")
        compose.onNodeWithText("导出账本").performClick()
        compose.awaitText("已导出到", substring = true)
        // The export is read from filesDir/exports/ledger-<today>.csv. Three lines means the
        // header plus the two seeded entries.
        val lines = File(context.filesDir, "exports/ledger-${todayString()}.csv").readLines()
        assertEquals("date,time,type,category,item,amount,note,tags", lines[0])
        assertEquals(3, lines.size)
        // The surrounding commas pin the column order as type, category, item, then amount with
        // two decimals.
        assertTrue(lines.any { it.contains(",expense,餐饮,午餐,25.00,") })
        assertTrue(lines.any { it.contains(",income,工资,工资,5000.00,") })
    }

    @Test
    fun updateCheckAtCurrentVersionSaysLatest() {
        server.signIn()
        server.launchApp()
        server.openProfilePage(compose, "数据与更新")
        compose.onNodeWithText("检查更新").performClick()
        compose.awaitText("已是最新版")
        val manager = context.getSystemService(DownloadManager::class.java)
        // No download request means the check found nothing newer to fetch.
        assertEquals(0, shadowOf(manager).requestCount)
    }

    @Test
    fun uploadedWebpComesBackAsAvatar() {
        val token = server.signIn()
        val webp = Base64.decode(WEBP_1X1, Base64.DEFAULT)
        val file = File(context.cacheDir, "avatar.webp").apply { writeBytes(webp) }
        // Robolectric's MimeTypeMap holds no mappings until they are added, so the .webp file
        // could not be typed without this line.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("webp", "image/webp")
        val unknown = Uri.fromFile(File(context.cacheDir, "avatar.bin"))
        // A .bin file must be refused with this exact message. The file does not need to exist for
        // that.
        assertEquals(
            "头像仅支持 PNG、JPG 或 WebP",
            assertThrows(IllegalStateException::class.java) { context.avatarContentType(unknown) }.message,
        )
        val app = server.launchApp()
        server.openProfilePage(compose, "账号")
        compose.onNodeWithText("更换头像").performClick()
        app.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.awaitText("头像已更新")
        val user = server.call("GET", "/api/v1/auth/session", token = token).getJSONObject("user")
        val avatarUrl = user.getString("avatarUrl")
        assertTrue(avatarUrl, avatarUrl.endsWith(".webp"))
        // avatarUrl is a path on the server. Prefixing the base URL up to /api/ gives a fetchable
        // address, and the bytes served must equal the bytes uploaded.
        assertTrue(webp.contentEquals(URL(server.baseUrl.substringBefore("/api/") + avatarUrl).readBytes()))
        // Uploading also fills the local avatar cache for this user, so loading from the cache
        // returns an image.
        assertNotNull(loadCachedUserAvatar(context, User(id = user.getString("id"), avatarUrl = avatarUrl)))
        compose.onNodeWithContentDescription("头像").assertExists()
    }

    @Test
    fun avatarOnlyOnTheServerIsFetchedAndCached() {
        val token = server.signIn()
        val body = JSONObject().put("contentType", "image/png").put("base64", PNG_1X1)
        // The avatar is uploaded through the API only, so the app first learns of it when it loads
        // the profile.
        val user = server.call("POST", "/api/v1/users/me/avatar", body, token).getJSONObject("user")
        server.launchApp()
        compose.awaitText("我的")
        compose.onNodeWithText("我的").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("头像").fetchSemanticsNodes().isNotEmpty() }
        // The cache file is avatar-cache/<user id>.avatar under cacheDir. It must hold exactly the
        // uploaded bytes.
        val cached = File(context.cacheDir, "avatar-cache/${user.getString("id")}.avatar").readBytes()
        assertTrue(cached.contentEquals(Base64.decode(PNG_1X1, Base64.DEFAULT)))
    }

    @Test
    fun accountPageChangesNameAndAvatarText() {
        val token = server.signIn()
        server.launchApp()
        server.openProfilePage(compose, "账号")
        compose.awaitText("昵称")
        // Clearing the nickname and saving brings up the 昵称不能为空 message. The second save, with 小红
        // and 红, is then checked on the server.
        compose.onNodeWithText("昵称").performTextReplacement("")
        compose.onNodeWithText("保存资料").performClick()
        compose.awaitText("昵称不能为空")
        compose.onNodeWithText("昵称").performTextReplacement("小红")
        compose.onNodeWithText("头像文字").performTextReplacement("红")
        compose.onNodeWithText("保存资料").performClick()
        compose.awaitText("资料已保存")
        val user = server.call("GET", "/api/v1/auth/session", token = token).getJSONObject("user")
        assertEquals("小红", user.getString("name"))
        assertEquals("红", user.getString("avatarText"))
    }

    @Test
    fun plannedItemGeneratesATaggedEntryUntilDeleted() {
        val token = server.signIn()
        server.launchApp()
        server.openProfilePage(compose, "预算")
        compose.awaitText("添加计划")
        compose.onNodeWithText("名称").performScrollTo().performTextInput("房租")
        compose.onNodeWithText("金额").performScrollTo().performTextInput("1000")
        compose.onNodeWithText("分类").performScrollTo().performTextInput("房租")
        compose.onNodeWithText("添加计划").performScrollTo().performClick()
        // Adding the plan creates one entry right away. It is dated today, tagged 计划支出, and linked
        // to the plan through generatedPlanId.
        compose.waitUntil(10_000) { server.entries(token).length() == 1 }
        val entry = server.entries(token).getJSONObject(0)
        val planId = settings(token).getJSONArray("plannedBudgetItems").getJSONObject(0).getString("id")
        assertEquals(planId, entry.getString("generatedPlanId"))
        assertEquals("计划支出", entry.getJSONArray("tagNames").getString(0))
        assertEquals(todayString(), entry.getString("date"))
        compose.onNodeWithText("首页").performClick()
        // The generated 1000 appears in the home month row as spending against ¥3000.00.
        compose.awaitText("已花 ¥1000.00 / 预算 ¥3000.00")
        server.openProfilePage(compose, "预算")
        // Removing the plan through its 关闭 button must also delete the entry it generated, which
        // leaves the server with none.
        compose.onNodeWithContentDescription("关闭").performScrollTo().performClick()
        compose.waitUntil(10_000) { server.entries(token).length() == 0 }
    }

    @Test
    @Config(qualifiers = "w320dp-h891dp-xhdpi")
    fun flexibleDepositAsksForTheAmount() {
        val token = server.signIn()
        server.launchApp()
        server.openProfilePage(compose, "存钱计划")
        startFlexiblePlan()
        compose.onNodeWithText("存入").performScrollTo().performClick()
        compose.onNodeWithText("金额").performTextInput("300")
        // Both the card and the dialog have a 存入 button. Requiring a dialog ancestor picks the
        // confirm button inside the amount dialog.
        compose.onNode(hasText("存入") and hasAnyAncestor(isDialog())).performClick()
        compose.awaitText("已存 ¥300.00 / 目标 ¥5000.00")
        // A deposit of 300 raises the saved amount but leaves the period count at 0 of 1.
        compose.onNodeWithText("已完成 0/1 期").assertExists()
        compose.waitUntil(10_000) {
            settings(token).optJSONArray("savingsPlans")?.optJSONObject(0)?.optDouble("savedAmount") == 300.0
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h891dp-xhdpi")
    fun amountsThatAreNotNumbersAreRefusedWithAMessage() {
        val token = server.signIn()
        server.launchApp()
        server.openProfilePage(compose, "预算")
        compose.awaitText("每月预算")
        // The value 三千 is not digits, so saving shows the error. The empty settings object
        // afterwards proves this fresh account stored nothing.
        compose.onNodeWithText("每月预算").performTextReplacement("三千")
        compose.onNodeWithText("保存设置").performClick()
        compose.awaitText("每月预算请填写数字，如 3000")
        assertEquals(0, settings(token).length())
        compose.onNodeWithContentDescription("\u8fd4\u56de").performClick()
        compose.onNodeWithText("存钱计划").performScrollTo().performClick()
        startFlexiblePlan()
        compose.onNodeWithContentDescription("编辑").performScrollTo().performClick()
        compose.onNodeWithText("目标").performTextReplacement("六千")
        compose.onNodeWithText("保存").performClick()
        // An invalid target leaves the server's plan at its original 5000.
        compose.awaitText("目标请填写数字，如 3000")
        assertEquals(
            5000.0,
            settings(token).getJSONArray("savingsPlans").getJSONObject(0).getDouble("targetAmount"),
            0.0,
        )
    }

    @Test
    fun logOutReturnsToSignIn() {
        server.signIn()
        server.launchApp()
        server.openProfilePage(compose, "账号")
        compose.onNodeWithText("退出登录").performClick()
        compose.awaitText("发送验证码")
        // Logging out returns to the screen with 发送验证码 and clears the stored auth_token.
        assertEquals(null, server.prefs().getString("auth_token", null))
    }

    /**
     * Base64 image payloads. The tests only compare their decoded bytes with what is served or
     * cached.
     */
    private companion object {
        const val WEBP_1X1 = "UklGRiIAAABXRUJQVlA4IBYAAAAwAQCdASoBAAEADsD+JaQAA3AAAAAA"
        const val PNG_1X1 =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfileNewVersionTest {
    /**
     * The extra arguments configure the server rule's latest version. Every update flow in this
     * class expects a download to be queued.
     */
    private val server = StubServerRule("--latest-version-code", "141")
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun signedInStartChecksForUpdateOnce() {
        server.signIn()
        server.launchApp()
        // The check runs at start with no tap. A request count of exactly 1 shows it was made
        // once.
        compose.awaitText("发现新版本，已开始下载")
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(DownloadManager::class.java)
        assertEquals(1, shadowOf(manager).requestCount)
    }

    @Test
    fun newerVersionEnqueuesDownloadAndWaitsForIt() {
        // 自动检查更新 off: only the button checks
        server.call("PATCH", "/api/v1/settings", JSONObject().put("autoCheckUpdates", false), server.signIn())
        server.launchApp()
        server.openProfilePage(compose, "数据与更新")
        compose.onNodeWithText("检查更新").performClick()
        compose.awaitText("发现新版本，已开始下载")
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(DownloadManager::class.java)
        assertEquals(1, shadowOf(manager).requestCount)
        val request = shadowOf(manager).getRequest(0)
        assertTrue(shadowOf(request).uri.toString().endsWith("/downloads/quickaccounting-0.1.139.apk"))
        // Once the shadowed request reports success, the app must show the finished-download
        // message.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        compose.awaitText("下载完成，请在通知栏安装")
    }
}
