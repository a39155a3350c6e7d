/*
 * Starts the app under Robolectric against the stub server, with one signed-in user who has a
 * single entry. It waits for the budget text to appear, then prints every text on screen and saves
 * a PNG of the window.
 */
package com.raldera.quickaccounting

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.LocalDate

/**
 * Not a test: tools/start-app.sh runs this to start the app against the API stand-in, sign a new
 * user in, print the texts on screen and write a screenshot. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val server = StubServerRule()
    private val compose = createEmptyComposeRule()

    /**
     * The server is the outer rule, so it is up before the compose rule starts the app and is torn
     * down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun start() {
        val token = server.signIn()
        // The entry is dated from the JVM clock's today.
        server.addEntry(token, "午餐", 25.0, date = LocalDate.now().toString())
        val scenario = server.launchApp()
        // Once the budget text shows, waitForIdle lets pending recompositions finish so the texts
        // read next come from a settled tree.
        compose.awaitText("本月预算剩余")
        compose.waitForIdle()
        // This walks the tree one depth level at a time: each step maps a level to all its
        // children, and ifEmpty returns null to end the sequence after the deepest level. Using
        // the unmerged tree keeps each Text node separate, and nodes without Text add nothing.
        val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
                .toList()
        }
        println("== on screen:\n" + texts.joinToString("\n"))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's current laid-out size.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The shot.file system property sets the path, and a relative path resolves against
            // the working directory.
            val out = File(System.getProperty("shot.file", "target/app.png"))
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${out.absolutePath}")
        }
    }
}
