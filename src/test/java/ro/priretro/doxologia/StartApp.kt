package ro.priretro.doxologia

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric as Android would (DoxologiaApp and MainActivity from the
 * manifest), prints the texts on screen and writes target/screenshot.png:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The update check at start runs off the main thread: it gets two seconds to show its dialog.
        repeat(20) {
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        rule.waitForIdle()
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            .forEach(::println)
        val screenshot = File("target/screenshot.png")
        screenshot.outputStream().use { output ->
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        println("Screenshot: ${screenshot.absolutePath}")
    }
}
