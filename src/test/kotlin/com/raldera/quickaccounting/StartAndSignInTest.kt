/*
 * Covers app start and sign-in. With no saved token the sign-in screen appears, and registering
 * with a sent code leads to the home screen and its four tabs. A wrong password shows the server's
 * message. A saved token boots straight into the ledger, and a deleted entry stays gone after a
 * relaunch.
 */
package com.raldera.quickaccounting

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    private val server = StubServerRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * The optional registration fields are typed only when given, so a plain sign-in fills just
     * the email and password.
     */
    private fun fillSignIn(email: String, password: String, name: String = "", code: String = "") {
        compose.onNodeWithText("邮箱").performTextInput(email)
        if (name.isNotEmpty()) compose.onNodeWithText("昵称（注册用）").performTextInput(name)
        compose.onNodeWithText("密码").performTextInput(password)
        if (code.isNotEmpty()) compose.onNodeWithText("验证码（注册用）").performTextInput(code)
    }

    @Test
    fun withoutSavedTokenShowsSignIn() {
        server.launchApp()
        compose.awaitText("发送验证码")
        compose.onNodeWithText("登录").assertExists()
    }

    @Test
    fun sendCodeThenRegisterShowsHomeWithTabs() {
        server.launchApp()
        compose.awaitText("发送验证码")
        fillSignIn("new@example.com", "secret1", name = "新用户")
        compose.onNodeWithText("发送验证码").performClick()
        compose.awaitText("验证码已输出到服务端控制台")
        // Gets from the server rule the code issued for this email, since the screen only says the
        // code went to the server console.
        val code = server.awaitCode("new@example.com")
        compose.onNodeWithText("验证码（注册用）").performTextInput(code)
        compose.onNodeWithText("注册").performClick()
        compose.awaitText("本月预算剩余")
        listOf("首页", "日历", "统计", "我的").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        // The account exists, so the failure can only come from the password.
        server.register(email = "a@example.com")
        server.launchApp()
        compose.awaitText("发送验证码")
        fillSignIn("a@example.com", "wrong-password")
        compose.onNodeWithText("登录").performClick()
        compose.awaitText("邮箱或密码错误")
    }

    @Test
    fun savedTokenBootsIntoLedgerAndDeletionSurvivesReboot() {
        val token = server.signIn()
        server.addEntry(token, "午餐", 25.0, date = LocalDate.now().toString())
        val first = server.launchApp()
        compose.awaitText("午餐")
        // Each listed entry can have its own 更多操作 button, so the first one is taken.
        compose.onAllNodesWithContentDescription("更多操作").onFirst().performScrollTo().performClick()
        compose.onNodeWithText("删除").performClick()
        compose.awaitText("记录已删除")
        // The server must be empty as soon as the deletion message appears.
        assertEquals(0, server.entries(token).length())
        first.close()
        server.launchApp()
        compose.awaitText("本月预算剩余")
        // A count of 0 would also pass before the list was drawn. The test therefore waits for the
        // home marker and for idleness before counting.
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodesWithText("午餐").fetchSemanticsNodes().size)
    }
}
