package com.raldera.quickaccounting

import android.content.Context
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.raldera.quickaccounting.ui.AppViewModel
import org.json.JSONObject
import org.junit.rules.ExternalResource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Starts the API stand-in (stubs/api_server.py) on a free port for one test, points the app's API
 * base URL setting at it, and offers the calls tests use to prepare and check server state.
 */
class StubServerRule(private vararg val extraArgs: String) : ExternalResource() {
    private lateinit var process: Process
    private val lines = LinkedBlockingQueue<String>()
    lateinit var baseUrl: String
        private set

    override fun before() {
        allowPatchOnJvm()
        val script = File(System.getProperty("user.dir"), "stubs/api_server.py")
        process = ProcessBuilder(listOf("python3", script.path, "--port", "0") + extraArgs)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        Thread {
            process.inputStream.bufferedReader().forEachLine { lines.put(it) }
        }.apply { isDaemon = true }.start()
        val ready = awaitLine("listening on ")
        baseUrl = ready.substringAfter("listening on ").trim()
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Starts MainActivity; closing the scenario and launching again is a reboot of the app. */
    fun launchApp(): ActivityScenario<MainActivity> {
        // written here, not in before(): only now is the application of this test in place
        prefs().edit().putString(AppViewModel.KEY_API_BASE_URL, baseUrl)
            .apply { savedToken?.let { putString("auth_token", it) } }.commit()
        savedToken = null
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }

    private var savedToken: String? = null

    override fun after() {
        scenarios.forEach { it.close() }
        // the view model factory keeps the first application it saw; let the next test's one in
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }

    fun prefs() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("quick_accounting", Context.MODE_PRIVATE)

    /** The next line of the stand-in's console that contains [marker]. */
    fun awaitLine(marker: String): String {
        while (true) {
            val line = lines.poll(20, TimeUnit.SECONDS) ?: error("stand-in printed no line with '$marker'")
            if (marker in line) return line
        }
    }

    fun awaitCode(email: String): String = awaitLine("verification code for $email").substringAfterLast(": ").trim()

    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Content-Type", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().use { it.readText() })
    }

    /** Registers a user straight through the API and returns its token. */
    fun register(email: String = "user@example.com", name: String = "小明", password: String = "secret1"): String {
        call("POST", "/api/v1/auth/verification-code", JSONObject().put("email", email))
        val code = awaitCode(email)
        val session = call(
            "POST", "/api/v1/auth/register",
            JSONObject().put("email", email).put("name", name).put("password", password).put("code", code),
        )
        return session.getString("token")
    }

    /** Registers a user and saves its token, as the app does after signing in. */
    fun signIn(): String = register().also { savedToken = it }

    fun addEntry(
        token: String,
        item: String,
        amount: Double,
        categoryName: String = "餐饮",
        date: String,
        type: String = "expense",
    ) {
        call(
            "POST", "/api/v1/bookkeeping",
            JSONObject().put("type", type).put("transactionKind", type).put("amount", amount).put("item", item)
                .put("categoryId", "").put("categoryName", categoryName).put("date", date).put("time", "12:00")
                .put("note", "").put("rawText", item),
            token,
        )
    }

    fun entries(token: String) = call("GET", "/api/v1/data", token = token).getJSONArray("bookkeepingEntries")
}

@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
    try {
        waitUntilAtLeastOneExists(hasText(text, substring = substring), timeoutMillis)
    } catch (timeout: ComposeTimeoutException) {
        throw AssertionError("'$text' not shown; screen:\n" + onRoot().printToString(), timeout)
    }
}

/** The app opens on 首页; the entry tests work on the calendar's day list. */
fun ComposeTestRule.openCalendar() {
    awaitText("日历")
    onNodeWithText("日历").performClick()
    awaitText("Today")
}

/**
 * On Android HttpURLConnection sends PATCH (the app's updateEntry and updateSettings use it); the
 * JVM's refuses the method name, so the tests put it in the JVM's list of known methods.
 */
private fun allowPatchOnJvm() {
    val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val methods = field.get(null) as Array<String>
    if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
}
