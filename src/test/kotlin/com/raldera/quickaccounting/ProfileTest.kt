package com.raldera.quickaccounting

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.raldera.quickaccounting.domain.User
import com.raldera.quickaccounting.domain.todayString
import com.raldera.quickaccounting.ui.loadCachedUserAvatar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

/** Opens the 我的 tab and the profile page titled [title]. */
fun StubServerRule.openProfilePage(compose: androidx.compose.ui.test.junit4.ComposeTestRule, title: String) {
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

    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    private fun settings(token: String) = server.call("GET", "/api/v1/data", token = token).getJSONObject("settings")

    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    fun settingsSwitchAndQuickTemplateSurviveReboot() {
        server.signIn()
        val first = server.launchApp()
        server.openProfilePage(compose, "设置")
        compose.awaitText("自动检查更新")
        compose.onNodeWithText("自动检查更新").performScrollTo().performClick()
        scrollTo("分类")
        compose.onNodeWithText("名称").performTextInput("奶茶")
        compose.onNodeWithText("金额").performTextInput("16")
        compose.onNodeWithText("分类").performTextInput("饮料")
        compose.onAllNodesWithText("添加").onFirst().performClick()
        scrollTo("保存设置")
        compose.onNodeWithText("保存设置").performClick()
        compose.awaitText("设置已保存")
        first.close()
        server.launchApp()
        server.openProfilePage(compose, "设置")
        compose.awaitText("自动检查更新")
        compose.onNodeWithText("自动检查更新").assertIsOff()
        scrollTo("奶茶")
        compose.onNodeWithText("饮料 · ¥16.00").assertExists()
    }

    @Test
    fun categoryBudgetShowsProgress() {
        val token = server.signIn()
        server.addEntry(token, "火锅", 120.0, "餐饮", date = todayString())
        server.launchApp()
        server.openProfilePage(compose, "分类预算")
        compose.awaitText("点选一个支出分类")
        compose.onNodeWithText("餐饮").performClick()
        compose.onNodeWithText("金额").performScrollTo().performTextInput("100")
        compose.onNodeWithText("保存分类预算").performScrollTo().performClick()
        compose.awaitText("已花 ¥120.00 / 预算 ¥100.00")
        compose.onNodeWithText("超支").assertExists()
        compose.waitUntil(10_000) { settings(token).optJSONArray("categoryBudgets")?.length() == 1 }
    }

    @Test
    fun savingsDepositAdvancesPlan() {
        val token = server.signIn()
        server.launchApp()
        server.openProfilePage(compose, "存钱计划")
        compose.awaitText("52周存钱法")
        compose.onNodeWithText("52周存钱法").performScrollTo().performClick()
        compose.awaitText("已存 ¥0.00 / 目标 ¥13780.00")
        compose.onNodeWithText("存入").performScrollTo().performClick()
        compose.awaitText("已存 ¥10.00 / 目标 ¥13780.00")
        compose.onNodeWithText("已完成 1/52 期").assertExists()
        compose.awaitText("第 2 周存入 ¥20.00", substring = true)
        compose.waitUntil(10_000) {
            settings(token).optJSONArray("savingsPlans")?.optJSONObject(0)?.optInt("completedPeriods") == 1
        }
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
        val lines = File(context.filesDir, "exports/ledger-${todayString()}.csv").readLines()
        assertEquals("date,time,type,category,item,amount,note,tags", lines[0])
        assertEquals(3, lines.size)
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
        assertEquals(0, shadowOf(manager).requestCount)
    }

    @Test
    fun uploadedPngComesBackAsAvatar() {
        val token = server.signIn()
        val png = Base64.decode(PNG_1X1, Base64.DEFAULT)
        val file = File(context.cacheDir, "avatar.png").apply { writeBytes(png) }
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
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
        assertTrue(avatarUrl, avatarUrl.endsWith(".png"))
        assertTrue(png.contentEquals(URL(server.baseUrl.substringBefore("/api/") + avatarUrl).readBytes()))
        assertNotNull(loadCachedUserAvatar(context, User(id = user.getString("id"), avatarUrl = avatarUrl)))
        compose.onNodeWithContentDescription("头像").assertExists()
    }

    @Test
    fun logOutReturnsToSignIn() {
        server.signIn()
        server.launchApp()
        server.openProfilePage(compose, "账号")
        compose.onNodeWithText("退出登录").performClick()
        compose.awaitText("发送验证码")
        assertEquals(null, server.prefs().getString("auth_token", null))
    }

    private companion object {
        const val PNG_1X1 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfileNewVersionTest {
    private val server = StubServerRule("--latest-version-code", "141")
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun newerVersionEnqueuesDownloadAndWaitsForIt() {
        server.signIn()
        server.launchApp()
        server.openProfilePage(compose, "数据与更新")
        compose.onNodeWithText("检查更新").performClick()
        compose.awaitText("发现新版本，已开始下载")
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(DownloadManager::class.java)
        assertEquals(1, shadowOf(manager).requestCount)
        val request = shadowOf(manager).getRequest(0)
        assertTrue(shadowOf(request).uri.toString().endsWith("/downloads/quickaccounting-0.1.139.apk"))
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        compose.awaitText("下载完成，请在通知栏安装")
    }
}
