/*
 * Runs the whole update flow in the UI against UpdateServerStub. It makes a favorite, then serves
 * a changed database and two new JSON entries. The restart shows the update dialog with its
 * details, and the test installs the update. After the activity is recreated, the changed verse,
 * the new tab and the favorite are checked, and a manual check must report the content as current.
 * A restart after the server is gone must still show the installed content.
 */
package ro.priretro.doxologia

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class UpdateDialogTest : AppTest() {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Waits until the latest toast has exactly this text, running the main looper while it waits.
     */
    private fun showsToast(text: String) = rule.waitWithMainLooper { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun theDialogInstallsTheUpdateKeepsFavoritesAndTheNextCheckFindsItCurrent() {
        rule.onNodeWithContentDescription("Adaugă la favorite").performClick()
        rule.showsDescription("Scoate din favorite")
        writeUpdateDatabase(folder.root) {
            it.execSQL("UPDATE psaltirea SET html = replace(html, 'Deschid fereastra', 'Deschid ușa') WHERE id = 1")
        }
        File(folder.root, "a.json").writeText("""[{"table": "psaltirea", "title": "Cântarea nouă", "html": "<p>Un vers nou.</p>"}]""")
        File(folder.root, "b.json").writeText("""[{"table": "rugaciuni", "title": "Rugăciunea nouă", "group": "Seara", "html": "<p>x</p>"}]""")

        UpdateServerStub(folder.root).use {
            restart()
            rule.showsText("Actualizare disponibilă")
            rule.showsText("baza de date și noi file de conținut")
            rule.onNodeWithText("Mai multe detalii").performClick()
            rule.showsText("• Cântarea nouă\n• Rugăciunea nouă")
            rule.onNodeWithText("Actualizează").performClick()
            showsToast("Conținutul a fost actualizat.")
            // The activity is recreated so the installed content is read again.
            scenario.recreate()

            rule.showsText("Deschid ușa")
            rule.showsDescription("Scoate din favorite")
            rule.tab("Cântarea nouă").assertExists()
            rule.onNodeWithContentDescription("Verifică actualizările").performClick()
            showsToast("Conținutul este deja la zi.")
        }
        restart()
        rule.showsText("Deschid ușa")
        rule.tab("Cântarea nouă").assertExists()
    }
}
