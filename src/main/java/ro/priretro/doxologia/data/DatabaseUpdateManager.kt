/*
 * Checks an HTTP update server for a new content database and changed JSON content files, and
 * installs them. Every request carries a bearer token. checkForUpdate compares the server's
 * database headers and JSON manifest with the markers that SharedPreferences record for installed
 * content, and returns an AvailableContentUpdate. downloadAndInstall takes that object, so it
 * relies on the filenames and signatures that checkForUpdate put in it. It swaps the database,
 * applies the changed JSON entries, and records the new markers. Any non-200 response ends the
 * work with an IOException, and malformed JSON ends it with a JSONException.
 */
package ro.priretro.doxologia.data

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ro.priretro.doxologia.BuildConfig

/**
 * HttpURLConnection is not Closeable, so this helper disconnects after the block runs, even when
 * the block throws, and returns the block's result.
 */
private fun <T : HttpURLConnection, R> T.use(block: (T) -> R): R {
    return try {
        block(this)
    } finally {
        disconnect()
    }
}

/**
 * All markers live in this private preferences file and are read back on the next check.
 */
private const val PREFS_NAME = "database_updates"
private const val PREF_REMOTE_DATABASE_INSTALLED = "remote_database_installed"
private const val PREF_DB_ETAG = "db_etag"
private const val PREF_DB_LAST_MODIFIED = "db_last_modified"
private const val PREF_DB_CONTENT_LENGTH = "db_content_length"
private const val PREF_JSON_FINGERPRINT = "json_fingerprint"
private const val PREF_JSON_FILE_SIGNATURES = "json_file_signatures"

/**
 * The same limit applies to both connecting and reading.
 */
private const val NETWORK_TIMEOUT_MS = 15_000
private const val UPDATE_DATABASE_PATH = "/update.db"
private const val JSON_MANIFEST_PATH = "/updates"
private const val JSON_DETAILS_PATH = "/updates/details"
private const val JSON_BUNDLE_PATH = "/updates/bundle"

/**
 * Checks the update server for a new content database (/update.db) and changed JSON content files
 * (/updates), and installs them. The server is BuildConfig.REMOTE_UPDATE_BASE_URL unless the system
 * property remote.update.base.url names another.
 */
class DatabaseUpdateManager(private val context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val baseUrl = System.getProperty("remote.update.base.url", BuildConfig.REMOTE_UPDATE_BASE_URL).trimEnd('/')

    /**
     * Returns null when neither the database nor any JSON content file is new.
     */
    suspend fun checkForUpdate(): AvailableContentUpdate? = withContext(Dispatchers.IO) {
        // A database is offered only when its HEAD metadata differs from the recorded etag,
        // last-modified time and length. Before any install, the recorded values are null and -1.
        val database = fetchDatabaseFile()?.takeIf { it != installedDatabaseFile() }
        val manifest = fetchManifest()
        val storedFingerprint = prefs.getString(PREF_JSON_FINGERPRINT, null)
        val storedSignatures = JSONObject(prefs.getString(PREF_JSON_FILE_SIGNATURES, null) ?: "{}")
        // If the stored fingerprint equals either manifest fingerprint, nothing changed. Otherwise
        // a file counts as changed when its stored signature matches neither its signature nor its
        // legacySignature. A file with no stored entry reads as null, so on a first run every
        // listed file counts as changed.
        val changedJsonFilenames = if (storedFingerprint == manifest.fingerprint || storedFingerprint == manifest.legacyFingerprint) {
            emptySet()
        } else {
            manifest.files
                .filter { file -> storedSignatures.optString(file.filename, null) !in setOf(file.signature, file.legacySignature) }
                .map { it.filename }
                .toSet()
        }
        // Details are fetched only when a file has changed, which saves a request when nothing
        // did.
        val details = if (changedJsonFilenames.isEmpty()) emptyList() else fetchDetails(changedJsonFilenames)
        // takeIf turns an update with nothing new into null.
        AvailableContentUpdate(
            database = database,
            jsonFingerprint = manifest.fingerprint,
            jsonCount = changedJsonFilenames.size,
            details = details,
            jsonFileSignatures = manifest.getFileSignaturesJson(),
            changedJsonFilenames = changedJsonFilenames,
        ).takeIf { it.hasAnyUpdate }
    }

    /**
     * Installs the database first, so that the JSON content lands in the new one. What is installed
     * is recorded, so the next check finds nothing new and the next start keeps the installed file.
     */
    suspend fun downloadAndInstall(update: AvailableContentUpdate) = withContext(Dispatchers.IO) {
        // The download goes to a temporary cache file, which is deleted in finally whether or not
        // the replacement succeeds. The markers are written only after replaceDatabase returns, so
        // a failed download is offered again on the next check.
        update.database?.let { database ->
            val download = File.createTempFile("update", ".db", context.cacheDir)
            try {
                request(UPDATE_DATABASE_PATH).use { connection ->
                    connection.requireOk().inputStream.use { input -> download.outputStream().use { input.copyTo(it) } }
                }
                AppDatabase.replaceDatabase(context, download)
            } finally {
                download.delete()
            }
            prefs.edit()
                .putBoolean(PREF_REMOTE_DATABASE_INSTALLED, true)
                .putString(PREF_DB_ETAG, database.etag)
                .putLong(PREF_DB_LAST_MODIFIED, database.lastModified)
                .putLong(PREF_DB_CONTENT_LENGTH, database.contentLength)
                .apply()
        }
        if (update.hasJsonUpdate) {
            // The bundle is keyed by filename, and each key holds an array of entries. A filename
            // missing from the bundle yields no entries, and entries whose table is unknown are
            // dropped.
            val bundle = JSONObject(fetchText(JSON_BUNDLE_PATH + filesQuery(update.changedJsonFilenames)))
            val updates = update.changedJsonFilenames.flatMap { filename ->
                val entries = bundle.optJSONArray(filename) ?: JSONArray()
                (0 until entries.length()).mapNotNull { index -> entries.getJSONObject(index).toJsonContentUpdate() }
            }
            AppDatabase.applyJsonUpdates(context, updates)
            // The fingerprint and signatures are recorded only after the updates were applied, so
            // a failure here leaves the files still marked as changed.
            prefs.edit()
                .putBoolean(PREF_REMOTE_DATABASE_INSTALLED, true)
                .putString(PREF_JSON_FINGERPRINT, update.jsonFingerprint)
                .putString(PREF_JSON_FILE_SIGNATURES, update.jsonFileSignatures)
                .apply()
        }
    }

    /**
     * When nothing was ever recorded, these defaults are null, -1 and -1.
     */
    private fun installedDatabaseFile() = AvailableDatabaseFile(
        etag = prefs.getString(PREF_DB_ETAG, null),
        lastModified = prefs.getLong(PREF_DB_LAST_MODIFIED, -1),
        contentLength = prefs.getLong(PREF_DB_CONTENT_LENGTH, -1),
    )

    /**
     * Null when the server has no database file.
     */
    private fun fetchDatabaseFile(): AvailableDatabaseFile? = request(UPDATE_DATABASE_PATH, "HEAD").use { connection ->
        if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) return@use null
        // A 404 returned null above, and any other status besides 200 throws.
        connection.requireOk()
        // HttpURLConnection reports lastModified as 0 when the header is absent, and the content
        // length here falls back to -1.
        AvailableDatabaseFile(
            etag = connection.getHeaderField("ETag"),
            lastModified = connection.lastModified,
            contentLength = connection.getHeaderFieldLong("Content-Length", -1),
        )
    }

    /**
     * The count, fingerprint, legacyFingerprint and files fields are required, and each file needs
     * a filename. sha256 and modifiedAt become empty strings when absent.
     */
    private fun fetchManifest(): JsonManifest {
        val json = JSONObject(fetchText(JSON_MANIFEST_PATH))
        val files = json.getJSONArray("files")
        return JsonManifest(
            count = json.getInt("count"),
            fingerprint = json.getString("fingerprint"),
            legacyFingerprint = json.getString("legacyFingerprint"),
            files = (0 until files.length()).map { index ->
                val file = files.getJSONObject(index)
                JsonManifestFile(file.getString("filename"), file.optString("sha256"), file.optString("modifiedAt"))
            },
        )
    }

    private fun fetchDetails(filenames: Set<String>): List<String> {
        val details = JSONArray(fetchText(JSON_DETAILS_PATH + filesQuery(filenames)))
        return (0 until details.length()).map(details::getString)
    }

    /**
     * The filenames are comma-joined and encoded as one value: a.json and b.json give
     * "?files=a.json%2Cb.json".
     */
    private fun filesQuery(filenames: Set<String>) = "?files=" + URLEncoder.encode(filenames.joinToString(","), "UTF-8")

    private fun fetchText(path: String): String = request(path).use { connection ->
        connection.requireOk().inputStream.bufferedReader().use { it.readText() }
    }

    /**
     * No connection is made here. It opens when responseCode or inputStream is first read, after
     * the method, timeouts and auth header are set.
     */
    private fun request(path: String, method: String = "GET") =
        (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            setRequestProperty("Authorization", "Bearer ${BuildConfig.REMOTE_UPDATE_AUTH_TOKEN}")
        }

    private fun HttpURLConnection.requireOk(): HttpURLConnection {
        // Any status except 200 throws, redirects and partial content included.
        if (responseCode != HttpURLConnection.HTTP_OK) throw IOException("$requestMethod $url: HTTP $responseCode")
        return this
    }
}

/**
 * An entry of a JSON content file; null when its table is none of the content tables.
 */
internal fun JSONObject.toJsonContentUpdate(): JsonContentUpdate? {
    // An entry with no table or an unknown table yields null and is skipped by the caller.
    val table = ContentTable.fromRemoteTableName(optString("table", null)) ?: return null
    // title and html are required and throw when missing. group defaults to an empty string and
    // showHeader to false. img is Base64-decoded when present, and mergeTable is null when absent
    // or unknown.
    return JsonContentUpdate(
        table = table,
        title = getString("title"),
        group = optString("group"),
        html = getString("html"),
        showHeader = optBoolean("showHeader"),
        img = optString("img", null)?.let { Base64.decode(it, Base64.DEFAULT) },
        mergeTitle = optString("mergeTitle", null),
        mergeTable = ContentTable.fromRemoteTableName(optString("mergeTable", null)),
    )
}
