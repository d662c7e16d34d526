/*
 * Shared launch code and Compose lookups for the app's UI tests, followed by tests of the reader
 * screen. AppTest launches MainActivity for each test through ActivityScenario and can relaunch
 * it. The ComposeTestRule extensions wait for text or descriptions, or find a page or a tab.
 * ReaderTest uses them to check the first screen, swiping, tabs and the drawer, links with back
 * navigation, and reopening the last text after a restart.
 */
package ro.priretro.doxologia

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity on a new app (each test gets new files), and restarts it as a new process would.
 */
abstract class AppTest {
    /**
     * The rule is empty because the activity is launched by ActivityScenario rather than by the
     * rule, which lets restart() close it and launch it again.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun start() {
        // Dropping the cached database before every launch makes the app open it again, as it
        // would in a new process.
        forgetOpenDatabase()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun stop() = scenario.close()

    fun restart() {
        stop()
        start()
    }
}

/**
 * Waits up to 5 s for any node containing part to be displayed. Nodes that exist but are off
 * screen, such as neighbouring pages, do not count.
 */
fun ComposeTestRule.showsText(part: String) = waitUntil(5_000) {
    val nodes = onAllNodesWithText(part, substring = true)
    nodes.fetchSemanticsNodes().indices.any { nodes[it].isDisplayed() }
}

/**
 * Waits while the main looper runs, so that what the app resumes on it (an update check, a toast) goes on.
 */
fun ComposeTestRule.waitWithMainLooper(condition: () -> Boolean) = waitUntil(20_000) {
    // The main looper is run on every poll, so work the app posts there can finish while the test
    // waits.
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

fun ComposeTestRule.showsDescription(description: String) = waitUntil(5_000) {
    // Unlike showsText, this waits only for the node to exist, not for it to be displayed.
    onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * The page that shows verse.
 */
fun ComposeTestRule.page(verse: String) = onNode(
    hasScrollToNodeAction() and keyIsDefined(VerticalScrollAxisRange) and hasAnyDescendant(hasText(verse, substring = true))
)

fun ComposeTestRule.tab(title: String): SemanticsNodeInteraction {
    // The tab row tagged "selector" is scrolled first so that a tab far along the row gets
    // composed. The match is then limited to that row, so a page heading with the same title is
    // not picked.
    onNodeWithTag("selector").performScrollToNode(hasText(title))
    return onNode(hasText(title) and hasAnyAncestor(hasTestTag("selector")))
}

@RunWith(AndroidJUnit4::class)
class ReaderTest : AppTest() {

    @Test
    fun startShowsTheFirstTextWithItsHeaderAndVerses() {
        // The title appears twice, once as a tab and once as the page header. Index 1 is expected
        // to be the header.
        rule.onAllNodesWithText("Cântarea dimineții")[1].assertIsDisplayed()
        rule.showsText("Un text de probă pentru cititor")
        rule.onNodeWithContentDescription("✠").assertIsDisplayed()
        rule.showsText("1 Deschid fereastra și ascult cântecul păsărilor din grădină.")
    }

    @Test
    fun swipeOpensTheNextTextWithItsImageAndTheTabRowCentresIt() {
        // Swiping left moves to the next text, "Cântarea serii".
        rule.page("Deschid fereastra").performTouchInput { swipeLeft() }

        rule.showsText("Soarele coboară după pădure")
        rule.onNodeWithContentDescription("Imagine").assertIsDisplayed()
        rule.waitForIdle()
        val tab = rule.tab("Cântarea serii").fetchSemanticsNode().boundsInRoot
        val root = rule.onRoot().fetchSemanticsNode().boundsInRoot
        // The selected tab's centre must lie within 2 px of the screen's centre.
        assertTrue(abs(tab.center.x - root.center.x) < 2f)
    }

    @Test
    fun aTabAndADrawerItemOpenTheirTextsAndGroupedSourcesShowTheirGroups() {
        rule.tab("Cântarea drumului").performClick()
        rule.showsText("Drumul trece pe lângă râu")

        rule.onNodeWithContentDescription("Cuprins").performClick()
        // Excluding the selector row makes sure the drawer's entry is clicked, not the tab with
        // the same title.
        rule.onNode(hasText("Cântarea liniștii") and hasAnyAncestor(hasScrollToNodeAction()) and !hasAnyAncestor(hasTestTag("selector")))
            .performClick()
        rule.showsText("În liniștea nopții")

        rule.onNodeWithContentDescription("Cuprins").performClick()
        rule.onNodeWithText("Rugăciuni").performClick()
        rule.onNodeWithContentDescription("Cuprins").performClick()
        // The drawer for Rugăciuni lists its texts under the group headings "Dimineața" and
        // "Seara".
        rule.showsText("Dimineața")
        rule.showsText("Seara")
    }

    @Test
    fun aLinkOpensItsTextAndBackReturns() {
        // The link lies further down the first text, so the page is scrolled to it before it is
        // clicked.
        val openLink = {
            rule.page("Deschid fereastra").performScrollToNode(hasText("Seara va veni", substring = true))
            rule.onNodeWithText("Seara va veni", substring = true).performFirstLinkClick()
            rule.showsText("Soarele coboară după pădure")
        }
        openLink()
        // First return: through the system back dispatcher.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.showsText("Deschid fereastra")

        openLink()
        // Second return: through the on-screen "Înapoi" button.
        rule.onNodeWithContentDescription("Înapoi").performClick()
        rule.showsText("Deschid fereastra")
    }

    @Test
    fun aRestartOpensTheTextLastRead() {
        rule.tab("Cântarea drumului").performClick()
        rule.showsText("Drumul trece pe lângă râu")

        restart()

        rule.showsText("Drumul trece pe lângă râu")
    }
}
