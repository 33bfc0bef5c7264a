// Stand-in for the device (the host program): starts the stand-in server, points the app at it and starts MainActivity under Robolectric.
package cn.daltelix.hengjian.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import cn.daltelix.hengjian.android.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Run with `mvn -B -ntp test -Dtest=HengjianStart`: waits for the first screen, saves target/hengjian-start.png and prints its texts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HengjianStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        HengjianStubServer().start().use { server ->
            System.setProperty("hengjian.baseUrl", server.baseUrl)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val anyNode = SemanticsMatcher("any node") { true }
                compose.waitUntil(20_000) {
                    compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).fetchSemanticsNodes().isNotEmpty()
                }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File("target/hengjian-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                compose.onAllNodes(anyNode, useUnmergedTree = true).fetchSemanticsNodes()
                    .flatMap { node ->
                        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                    }
                    .distinct()
                    .forEach { println("screen: $it") }
                println("screenshot: target/hengjian-start.png")
            }
        }
    }
}
