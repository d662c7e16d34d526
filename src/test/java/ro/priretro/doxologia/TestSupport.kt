package ro.priretro.doxologia

import android.database.sqlite.SQLiteDatabase
import java.io.Closeable
import java.io.File
import ro.priretro.doxologia.data.AppDatabase

/**
 * Closes and forgets the open database, as the end of the app's process does. Robolectric keeps
 * static state from test to test, while each test gets new files.
 */
fun forgetOpenDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

/**
 * A copy of the bundled database in folder/update.db, changed by change.
 */
fun writeUpdateDatabase(folder: File, change: (SQLiteDatabase) -> Unit) {
    val file = File("src/main/assets/databases/doxologia.db").copyTo(File(folder, "update.db"), overwrite = true)
    SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use(change)
}

/**
 * stubs/update-server serving folder on a free loopback port; the app is pointed at it while it runs.
 */
class UpdateServerStub(folder: File) : Closeable {
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path,
        "stubs/update-server/UpdateServer.java",
        folder.path,
        "0",
        BuildConfig.REMOTE_UPDATE_AUTH_TOKEN,
    ).redirectErrorStream(true).start()
    private val defaultBaseUrl = System.getProperty("remote.update.base.url")

    init {
        val started = process.inputStream.bufferedReader().lineSequence().first { it.startsWith("Update server on port") }
        System.setProperty("remote.update.base.url", "http://127.0.0.1:" + started.substringAfterLast(' '))
    }

    override fun close() {
        process.destroy()
        process.waitFor()
        System.setProperty("remote.update.base.url", defaultBaseUrl)
    }
}
