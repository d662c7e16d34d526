/*
 * Robolectric UI tests that drive MainActivity only through Compose semantics (descriptions,
 * texts, test tags) and check the drawer, search, favorites, settings and the update control. They
 * run on the rule, scenario and restart from AppTest, so whatever a test still sees after
 * restart() must have been kept by the app and not just held in memory. The private helpers wrap
 * the steps that recur: opening a drawer item, reading a verse's font size, asking whether the
 * status bar is shown, and toggling one setting.
 */
package ro.priretro.doxologia

import android.view.WindowInsets
import android.view.WindowManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.TextUnit
import androidx.core.view.WindowInsetsControllerCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ControlsTest : AppTest() {
    private fun openDrawerItem(text: String) {
        // The drawer is opened by its "Cuprins" button first, so the item text is only searched
        // for once the drawer is open.
        rule.onNodeWithContentDescription("Cuprins").performClick()
        rule.onNodeWithText(text).performClick()
    }

    private fun fontSizeOf(text: String): TextUnit {
        val results = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action adds the node's layout to the list. single() then fails
        // the test if the node gives no layout or more than one. Substring matching lets a verse
        // be named by its first words.
        rule.onNodeWithText(text, substring = true)
            .fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(results)
        return results.single().layoutInput.style.fontSize
    }

    private fun statusBarShown(): Boolean {
        var shown = false
        // onActivity runs the block on the main thread before it returns, so shown is set by the
        // time it is read. The statusBars bit in requestedVisibleTypes is what the app asked for,
        // not what is drawn.
        scenario.onActivity { shown = it.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0 }
        return shown
    }

    private fun setting(label: String) {
        rule.onNodeWithContentDescription("Setări").performClick()
        // Labels are matched by substring because a setting that is on is shown with a "✓ "
        // prefix, as the checks near the end of the settings test expect.
        rule.onNodeWithText(label, substring = true).performClick()
        // Pressing "Setări" again closes the menu, so the next call's first click opens it again.
        rule.onNodeWithContentDescription("Setări").performClick()
    }

    @Test
    fun eachSourceKeepsItsOwnLastText() {
        rule.tab("Cântarea drumului").performClick()
        openDrawerItem("Rugăciuni")
        rule.showsText("Îți mulțumesc pentru noaptea")
        rule.tab("Rugăciunea de la apus").performClick()
        rule.showsText("Păzește casa aceasta")

        openDrawerItem("Psaltirea")
        rule.showsText("Drumul trece pe lângă râu")
        openDrawerItem("Rugăciuni")
        rule.showsText("Păzește casa aceasta")
    }

    @Test
    fun searchFoldsDiacriticsListsResultsStepsBothWaysAndClears() {
        rule.onNodeWithContentDescription("Caută").performClick()
        rule.onNodeWithText("Caută în Psaltirea").performTextInput("liniste")
        // The match is limited to the searchResults list, so a tab with the same title is not
        // clicked instead.
        rule.onNode(hasText("Cântarea liniștii") and hasAnyAncestor(hasTestTag("searchResults"))).performClick()
        rule.showsText("În liniștea nopții")
        // The query is replaced with its diacritic form, and the steps below still find the same
        // two results, which shows that search folds diacritics.
        rule.onNodeWithText("liniste").performTextReplacement("liniște")

        // The results are the first and the last text, so each step wraps.
        rule.onNodeWithContentDescription("Rezultatul următor").performClick()
        rule.showsText("Lumina vine încet")
        rule.onNodeWithContentDescription("Rezultatul anterior").performClick()
        rule.showsText("În liniștea nopții")

        // Clearing the search empties the field, so its "Caută în Psaltirea" placeholder shows
        // again.
        rule.onNodeWithContentDescription("Șterge căutarea").performClick()
        rule.showsText("Caută în Psaltirea")
    }

    @Test
    fun aQueryThatMatchesNothingSaysSo() {
        rule.onNodeWithContentDescription("Caută").performClick()
        rule.onNodeWithText("Caută în Psaltirea").performTextInput("zzz")
        rule.showsText("Niciun rezultat în psaltirea.")
    }

    @Test
    fun aFavoriteIsListedOpensItsTextAndIsKeptAfterARestart() {
        rule.onNodeWithContentDescription("Adaugă la favorite").performClick()
        // Once the text is a favorite, the button's description changes to "Scoate din favorite".
        rule.showsDescription("Scoate din favorite")
        rule.tab("Cântarea drumului").performClick()

        rule.onNodeWithContentDescription("Favorite").performClick()
        // isPopup keeps the click inside the favorites list and away from a tab with the same
        // title.
        rule.onNode(hasText("Cântarea dimineții") and hasAnyAncestor(isPopup())).performClick()
        rule.showsText("Lumina vine încet")

        // After the restart the last text read, "Cântarea dimineții", opens again, and its button
        // still reads as a favorite.
        restart()
        rule.showsDescription("Scoate din favorite")
    }

    @Test
    fun settingsChangeTheScreenAndAllButFullScreenAreKeptAfterARestart() {
        val verse = "Deschid fereastra"
        val size = fontSizeOf(verse)
        setting("Text mai mare")
        // "Text mai mare" scales the font by 1.1, within 0.01. For example, a 20 sp verse must
        // become 22 sp.
        assertEquals(size.value * 1.1f, fontSizeOf(verse).value, 0.01f)
        setting("Noapte")
        setting("Ecran complet")
        setting("Ecran mereu pornit")
        setting("Bară plutitoare")
        // Waits for the window changes made by the settings to be applied before the window is
        // inspected.
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
            // Night mode asks for light status bar icons, so isAppearanceLightStatusBars is false.
            assertFalse(controller.isAppearanceLightStatusBars)
            assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        }
        assertFalse(statusBarShown())
        // With the floating bar, the "Cuprins" button no longer starts at the screen's left edge.
        assertTrue(rule.onNodeWithContentDescription("Cuprins").fetchSemanticsNode().boundsInRoot.left > 0f)

        restart()
        // Full screen is the one setting not kept: after the restart the status bar is requested
        // again. A double tap on the page then hides it.
        assertTrue(statusBarShown())
        rule.page(verse).performTouchInput { doubleClick() }
        rule.waitForIdle()
        assertFalse(statusBarShown())

        assertEquals(size.value * 1.1f, fontSizeOf(verse).value, 0.01f)
        rule.onNodeWithContentDescription("Setări").performClick()
        // The other settings come back from storage and show their "✓" in the menu.
        rule.showsText("✓ Noapte")
        rule.showsText("✓ Ecran mereu pornit")
        rule.showsText("✓ Bară plutitoare")
    }

    @Test
    fun theUpdateControlIsBusyWhileACheckRunsAndAFailedCheckSaysSo() {
        // Takes connections and never answers, until it is closed.
        val silentServer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // The list is synchronized because the accept thread adds sockets while the test thread
        // may be reading it.
        val connections = Collections.synchronizedList(mutableListOf<Socket>())
        // accept() throws once the server is closed, and runCatching ends the loop quietly at that
        // point.
        thread { runCatching { while (true) connections += silentServer.accept() } }
        val defaultBaseUrl = System.getProperty("remote.update.base.url")
        // The app reads this property for its update address, so the check started by restart()
        // goes to the silent server and stays pending.
        System.setProperty("remote.update.base.url", "http://127.0.0.1:${silentServer.localPort}")
        try {
            restart()
            // While the check is pending, the "Verifică actualizările" button is replaced by an
            // indeterminate progress indicator.
            rule.onNodeWithContentDescription("Verifică actualizările").assertDoesNotExist()
            rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        } finally {
            // The finally block closes the server and its sockets so the pending check fails, and
            // puts the address back even when an assertion above fails.
            silentServer.close()
            connections.forEach(Socket::close)
            System.setProperty("remote.update.base.url", defaultBaseUrl)
        }
        // Idling the main looper lets the failed check finish there, so the update button comes
        // back.
        rule.waitWithMainLooper { rule.onAllNodes(hasContentDescription("Verifică actualizările")).fetchSemanticsNodes().isNotEmpty() }
        // This manual check goes to the closed port, so it fails and a toast reports the failure.
        rule.onNodeWithContentDescription("Verifică actualizările").performClick()
        rule.waitWithMainLooper { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Verificarea actualizărilor a eșuat.", ShadowToast.getTextOfLatestToast())
    }
}
