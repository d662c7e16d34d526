/*
 * Tests of DatabaseUpdateManager against UpdateServerStub, which serves this test's
 * TemporaryFolder. Each test drops the cached database first. Every server started through
 * manager() is closed after the test. The tests cover finding changes, installing while keeping
 * favorites, how stored signatures and fingerprints count as installed, refusing a broken
 * database, and merging JSON entries.
 */
package ro.priretro.doxologia.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import ro.priretro.doxologia.UpdateServerStub
import ro.priretro.doxologia.forgetOpenDatabase
import ro.priretro.doxologia.writeUpdateDatabase

@RunWith(AndroidJUnit4::class)
class DatabaseUpdateManagerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val servers = mutableListOf<UpdateServerStub>()

    @Before
    fun setUp() = forgetOpenDatabase()

    @After
    fun tearDown() = servers.forEach(UpdateServerStub::close)

    private fun manager(): DatabaseUpdateManager {
        // The server must be running before the manager is built, because starting it sets the
        // update address the app reads. Every call starts another server, and tearDown closes them
        // all.
        servers += UpdateServerStub(folder.root)
        return DatabaseUpdateManager(context)
    }

    private fun jsonFile(name: String, vararg entries: String) =
        File(folder.root, name).writeText(entries.joinToString(",", "[", "]"))

    private fun titles(table: ContentTable): List<String> = runBlocking {
        // Reads the titles from the repository's first emission for the table.
        PsalmRepository(AppDatabase.get(context)).observeAll(table).first().map(Psalm::title)
    }

    private fun rugaciuni() = ContentTable.fromStorageName("rugaciuni")

    @Test
    fun checkFindsTheNewDatabaseAndTheChangedJsonFiles() = runBlocking {
        AppDatabase.get(context)
        writeUpdateDatabase(folder.root) { it.execSQL("UPDATE psaltirea SET html = 'nou' WHERE id = 3") }
        jsonFile("a.json", """{"table": "psaltirea", "title": "Cântarea nouă", "html": "<h1>Cântarea nouă</h1>"}""")
        // The table is written "Rugaciuni", with a capital letter, and the entry still appears in
        // the details, which are listed in file order, a.json before b.json.
        jsonFile("b.json", """{"table": "Rugaciuni", "title": "Rugăciunea nouă", "group": "Seara", "html": "x"}""")

        val update = manager().checkForUpdate()!!

        assertTrue(update.hasDatabaseUpdate)
        assertEquals(setOf("a.json", "b.json"), update.changedJsonFilenames)
        assertEquals(2, update.jsonCount)
        assertEquals(listOf("Cântarea nouă", "Rugăciunea nouă"), update.details)
    }

    @Test
    fun installKeepsFavoritesSurvivesARestartAndLeavesNothingNew() = runBlocking {
        // The favorite is set before the install so the test can show that the update keeps it.
        PsalmRepository(AppDatabase.get(context)).setFavorite(ContentTable.psaltirea, 2, true)
        writeUpdateDatabase(folder.root) { it.execSQL("UPDATE psaltirea SET title = 'Cântarea serii, nouă' WHERE id = 2") }
        jsonFile("a.json", """{"table": "psaltirea", "title": "Cântarea nouă", "html": "<h1>Cântarea nouă</h1>", "showHeader": true}""")
        val manager = manager()

        manager.downloadAndInstall(manager.checkForUpdate()!!)
        // Dropping the database here stands for a restart, so the reads below come from what the
        // install stored.
        forgetOpenDatabase()

        val psalms = PsalmRepository(AppDatabase.get(context)).observeAll(ContentTable.psaltirea).first()
        assertEquals("Cântarea serii, nouă", psalms.single { it.id == 2 }.title)
        assertTrue(psalms.single { it.id == 2 }.isFavorite)
        // The JSON entry is added as id 5 and keeps its showHeader flag.
        assertTrue(psalms.single { it.id == 5 }.let { it.title == "Cântarea nouă" && it.showHeader })
        // After the install nothing is new, so the check returns null.
        assertNull(manager.checkForUpdate())
    }

    @Test
    fun storedSignaturesAndFingerprintsOldOrNewMeanNothingChanged() = runBlocking {
        jsonFile("a.json", """{"table": "psaltirea", "title": "A", "html": "a"}""")
        jsonFile("b.json", """{"table": "psaltirea", "title": "B", "html": "b"}""")
        // 1_700_000_000_000 ms is 2023-11-14T22:13:20Z, the modifiedAt that the legacy signature
        // below carries.
        File(folder.root, "a.json").setLastModified(1_700_000_000_000)
        val manager = manager()
        val first = manager.checkForUpdate()!!
        val prefs = context.getSharedPreferences("database_updates", Context.MODE_PRIVATE)
        val signatures = JSONObject(first.jsonFileSignatures!!)
        // a.json stored under its legacy signature (sha256 and modifiedAt) counts as installed.
        val legacy = signatures.getString("a.json") + ":2023-11-14T22:13:20Z"
        // commit() writes synchronously, so the next check sees the stored signature.
        prefs.edit().putString("json_file_signatures", JSONObject().put("a.json", legacy).toString()).commit()

        assertEquals(setOf("b.json"), manager.checkForUpdate()!!.changedJsonFilenames)

        // Storing the first check's fingerprint makes the whole file set count as installed.
        prefs.edit().putString("json_fingerprint", first.jsonFingerprint).commit()
        assertNull(manager.checkForUpdate())
    }

    @Test
    fun anInvalidDatabaseIsRefusedAndTheContentStays() = runBlocking {
        val before = titles(ContentTable.psaltirea)
        File(folder.root, "update.db").writeText("not a database")
        val manager = manager()

        // An update.db that is not a database makes the install throw, and the titles read after
        // the reopen are unchanged.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { manager.downloadAndInstall(manager.checkForUpdate()!!) }
        }
        forgetOpenDatabase()
        assertEquals(before, titles(ContentTable.psaltirea))
    }

    @Test
    fun jsonEntriesRenameInPlaceAndMoveBetweenTables() = runBlocking {
        AppDatabase.get(context)
        // mergeTitle renames an existing entry in place. Together with mergeTable, it moves
        // "Rugăciunea de la apus" out of rugaciuni and into psaltirea.
        jsonFile(
            "a.json",
            """{"table": "psaltirea", "title": "Cântarea drumului lung", "html": "x", "mergeTitle": "Cântarea drumului"}""",
            """{"table": "psaltirea", "title": "Rugăciunea de la apus", "html": "y", "mergeTitle": "Rugăciunea de la apus", "mergeTable": "rugaciuni"}""",
        )
        val manager = manager()
        manager.downloadAndInstall(manager.checkForUpdate()!!)

        val psalms = titles(ContentTable.psaltirea)
        assertTrue("Cântarea drumului lung" in psalms && "Cântarea drumului" !in psalms)
        assertTrue("Rugăciunea de la apus" in psalms)
        assertTrue("Rugăciunea de la apus" !in titles(rugaciuni()))
    }
}
