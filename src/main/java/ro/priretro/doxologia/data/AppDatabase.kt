/*
 * Manages one SQLite file in the app's database directory, choosing on first access between a kept
 * downloaded copy and a fresh copy of the bundled asset. It can also swap in a downloaded file or
 * apply row-level JSON content updates. Whenever the file may change, the `sources` table is
 * re-read into ContentTable, which falls back to its defaults on failure. Favorite ids are read
 * from the old file before it is overwritten and written back afterward. All three entry points
 * lock the companion, and the two that edit the file first close and clear the cached instance.
 */
package ro.priretro.doxologia.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import java.io.File

const val DATABASE_NAME = "doxologia.db"

private const val DATABASE_ASSET_PATH = "databases/doxologia.db"

/**
 * Preference file and boolean key read by prepareDatabase; when the flag is true and the file is
 * valid, the existing database is kept instead of being recopied from the asset.
 */
private const val PREFS_NAME = "database_updates"
private const val PREF_REMOTE_DATABASE_INSTALLED = "remote_database_installed"

/**
 * Table names are spliced into SQL text because they cannot be bound as ? parameters, so each one
 * passes through ContentTable.requireValidTableName first.
 */
fun ContentTable.checkedTableName(): String = ContentTable.requireValidTableName(tableName)

/**
 * Constructed only through get, which prepares the file and restores favorites before publishing
 * the instance.
 */
class AppDatabase private constructor(private val context: Context) {
    // Built lazily, so nothing opens the file until readableDatabase or writableDatabase is first
    // called. Every callback is a no-op: no tables are created or migrated here, and the copied
    // file's schema is used as is.
    private val openHelper: SupportSQLiteOpenHelper by lazy {
        FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(DATABASE_NAME)
                .callback(
                    object : SupportSQLiteOpenHelper.Callback(DATABASE_VERSION) {
                        override fun onCreate(db: SupportSQLiteDatabase) = Unit

                        override fun onUpgrade(
                            db: SupportSQLiteDatabase,
                            oldVersion: Int,
                            newVersion: Int
                        ) = Unit

                        override fun onDowngrade(
                            db: SupportSQLiteDatabase,
                            oldVersion: Int,
                            newVersion: Int
                        ) = Unit
                    }
                )
                .build()
        )
    }

    fun readableDatabase(): SupportSQLiteDatabase = openHelper.readableDatabase

    fun writableDatabase(): SupportSQLiteDatabase = openHelper.writableDatabase

    // replaceDatabase and applyJsonUpdates call this before deleting or editing the file, so no
    // helper connection stays open on it.
    fun close() = openHelper.close()

    companion object {
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "doxologia.db"
        // Joined with DATABASE_NAME to give the asset path opened in refreshDatabaseFromAsset.
        private const val ASSET_DATABASE_DIR = "databases"
        // Table that lists the content tables, with id, name, `table` and an optional grouped
        // flag.
        private const val SOURCES_TABLE = "sources"

        // Volatile so that the unlocked first read in get sees a fully built instance published by
        // another thread (double-checked locking).
        @Volatile
        private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                instance ?: run {
                    val appContext = context.applicationContext
                    // Favorites come from the file as it was before prepareDatabase possibly
                    // overwrites it; the map is empty when the kept downloaded file is reused.
                    val favoritePsalmIds = prepareDatabase(appContext)
                    AppDatabase(appContext).also { db ->
                        restoreFavorites(db.writableDatabase(), favoritePsalmIds)
                        instance = db
                    }
                }
            }
        }

        // A replacement that fails validation throws IllegalArgumentException before the current
        // file or instance is touched. After the swap the instance is null, so the next get builds
        // a new one.
        fun replaceDatabase(context: Context, replacementFile: File) {
            synchronized(this) {
                val appContext = context.applicationContext
                val target = appContext.getDatabasePath(DATABASE_NAME)
                require(hasExpectedContentTables(replacementFile.path)) {
                    "The downloaded database does not contain valid source-backed content tables."
                }

                // ContentTable is populated from the old file's sources before its favorites are
                // read, and again from the new file after the copy.
                populateContentTablesFromSources(target.path)
                val favoritePsalmIds = readFavoritePsalmIds(target.path)
                instance?.close()
                instance = null

                // Context.deleteDatabase also removes the journal files, so none are left behind
                // to be paired with the copied file.
                appContext.deleteDatabase(DATABASE_NAME)
                target.parentFile?.mkdirs()
                replacementFile.copyTo(target, overwrite = true)
                populateContentTablesFromSources(target.path)
                // Favorites are restored by id. Ids absent from the new file match no row and are
                // dropped.
                SQLiteDatabase.openDatabase(target.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
                    restoreFavorites(db, favoritePsalmIds)
                }
            }
        }

        // Upserts each update as one row found by title, all in one transaction. Any exception,
        // including an invalid table name, skips setTransactionSuccessful, rolls back the whole
        // batch and propagates. The cached instance is left null either way.
        internal fun applyJsonUpdates(context: Context, updates: List<JsonContentUpdate>) {
            synchronized(this) {
                // An empty list returns before the instance is closed.
                if (updates.isEmpty()) return
                val appContext = context.applicationContext
                val target = appContext.getDatabasePath(DATABASE_NAME)
                // The favorite map returned here is ignored; with no prior file there were no
                // favorites to read.
                if (!target.exists()) refreshDatabaseFromAsset(appContext)

                instance?.close()
                instance = null
                SQLiteDatabase.openDatabase(target.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
                    db.beginTransaction()
                    try {
                        updates.forEach { update ->
                            val table = update.table.checkedTableName()
                            val previousTable = update.mergeTable
                                ?.checkedTableName()
                            val previousTitle = update.mergeTitle?.takeIf { it.isNotBlank() }
                            // A merge title within the same table points at the row to rename in place.
                            val renameInPlace = previousTitle != null &&
                                (previousTable == null || previousTable == table)

                            // Moving a row across tables: every row with the old title is deleted
                            // from the old table. For example, mergeTable A, table B and
                            // mergeTitle X delete all X rows in A, and the update is then applied
                            // to B.
                            if (previousTable != null && previousTable != table && previousTitle != null) {
                                db.execSQL(
                                    "DELETE FROM $previousTable WHERE title = ?",
                                    arrayOf(previousTitle)
                                )
                            }

                            // The new title's row wins when it already exists. Its id is the
                            // lowest matching id, or null if there is none.
                            var targetId = findContentIdByTitle(db, table, update.title)

                            // Looked up only for a same-table rename whose old title differs from
                            // the new one. Otherwise the lookup is skipped and the value is null.
                            val existingId = previousTitle
                                ?.takeIf { it != update.title && renameInPlace }
                                ?.let { findContentIdByTitle(db, table, it) }

                            // With no row under the new title, the old-titled row is renamed in
                            // place, keeping its id and isFavorite, because UPDATE never sets that
                            // column.
                            if (targetId == null) targetId = existingId
                            if (targetId == null) {
                                // The next id is one past the current maximum, or 1 for an empty
                                // table: ids 1..7 give 8.
                                val nextId = db.rawQuery("SELECT COALESCE(MAX(id), 0) + 1 FROM $table", null).use { cursor ->
                                    if (cursor.moveToFirst()) cursor.getInt(0) else 1
                                }

                                // The img column is optional, matched case-insensitively. New rows
                                // always start with isFavorite 0.
                                if (hasColumn(db, table, "img")) {
                                    db.execSQL(
                                        "INSERT INTO $table (id, title, `group`, html, isFavorite, showHeader, img) VALUES (?, ?, ?, ?, 0, ?, ?)",
                                        arrayOf(
                                            nextId,
                                            update.title,
                                            update.group,
                                            update.html,
                                            if (update.showHeader) 1 else 0,
                                            update.img
                                        )
                                    )
                                } else {
                                    db.execSQL(
                                        "INSERT INTO $table (id, title, `group`, html, isFavorite, showHeader) VALUES (?, ?, ?, ?, 0, ?)",
                                        arrayOf<Any?>(
                                            nextId,
                                            update.title,
                                            update.group,
                                            update.html,
                                            if (update.showHeader) 1 else 0
                                        )
                                    )
                                }
                            } else {
                                if (hasColumn(db, table, "img")) {
                                    db.execSQL(
                                        "UPDATE $table SET title = ?, `group` = ?, html = ?, showHeader = ?, img = ? WHERE id = ?",
                                        arrayOf(
                                            update.title,
                                            update.group,
                                            update.html,
                                            if (update.showHeader) 1 else 0,
                                            update.img,
                                            targetId
                                        )
                                    )
                                } else {
                                    db.execSQL(
                                        "UPDATE $table SET title = ?, `group` = ?, html = ?, showHeader = ? WHERE id = ?",
                                        arrayOf<Any?>(
                                            update.title,
                                            update.group,
                                            update.html,
                                            if (update.showHeader) 1 else 0,
                                            targetId
                                        )
                                    )
                                }
                                // Both titles had rows: the new-title row is updated and the
                                // old-title row removed. For example, B at id 5 and A at id 3,
                                // with title B and mergeTitle A, update row 5 and delete row 3.
                                if (existingId != null && existingId != targetId) {
                                    db.execSQL("DELETE FROM $table WHERE id = ?", arrayOf(existingId))
                                }
                            }
                        }
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                }
            }
        }

        // Returns the lowest id when titles repeat, or null when none match. Callers pass an
        // already checked table name.
        private fun findContentIdByTitle(
            db: SQLiteDatabase,
            tableName: String,
            title: String
        ): Int? {
            return db.rawQuery(
                "SELECT id FROM $tableName WHERE title = ? ORDER BY id LIMIT 1",
                arrayOf(title)
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else null
            }
        }

        // Keeps the file only when the preference flag is set, the file exists and its sources
        // validate. In that case it returns an empty map because nothing was overwritten. Any
        // other case recopies the asset and returns the old file's favorites. With the flag unset,
        // this recopy happens on the first get of every process.
        private fun prepareDatabase(context: Context): Map<ContentTable, Set<Int>> {
            val target = context.getDatabasePath(DATABASE_NAME)
            val remoteDatabaseInstalled = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREF_REMOTE_DATABASE_INSTALLED, false)

            if (remoteDatabaseInstalled && target.exists()) {
                if (hasExpectedContentTables(target.path)) {
                    populateContentTablesFromSources(target.path)
                    return emptyMap()
                }
            }

            return refreshDatabaseFromAsset(context).also {
                populateContentTablesFromSources(target.path)
            }
        }

        // Reads favorites from the old file, deletes it, streams the asset into its place, then
        // repopulates ContentTable from the new copy. With no old file, the map is empty.
        private fun refreshDatabaseFromAsset(context: Context): Map<ContentTable, Set<Int>> {
            val target = context.getDatabasePath(DATABASE_NAME)
            populateContentTablesFromSources(target.path)
            val favoritePsalmIds = readFavoritePsalmIds(target.path)
            context.deleteDatabase(DATABASE_NAME)
            target.parentFile?.mkdirs()

            context.assets.open("$ASSET_DATABASE_DIR/$DATABASE_NAME").use { input ->
                target.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            populateContentTablesFromSources(target.path)
            return favoritePsalmIds
        }

        // True only if the file exists, `sources` has at least one row, and each listed table has
        // a valid name, exists and has all content columns. Any exception, such as a file that is
        // not SQLite, gives false.
        private fun hasExpectedContentTables(databasePath: String): Boolean {
            return runCatching {
                if (!File(databasePath).exists()) return false

                SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    val sources = readSources(db)
                    sources.isNotEmpty() && sources.all { source ->
                        ContentTable.isValidTableName(source.tableName) &&
                            hasTable(db, source.tableName) &&
                            hasContentColumns(db, source.tableName)
                    }
                }
            }.getOrDefault(false)
        }

        // Opens read-only and passes only the sources whose tables pass the same checks as
        // hasExpectedContentTables. A missing file leaves ContentTable unchanged, and any
        // exception resets it to its fallback.
        private fun populateContentTablesFromSources(databasePath: String) {
            runCatching {
                if (!File(databasePath).exists()) return
                SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    ContentTable.populateFromSources(
                        readSources(db).filter { source ->
                            ContentTable.isValidTableName(source.tableName) &&
                                hasTable(db, source.tableName) &&
                                hasContentColumns(db, source.tableName)
                        }
                    )
                }
            }.onFailure {
                ContentTable.resetToFallback()
            }
        }

        private fun readSources(db: SQLiteDatabase): List<Source> {
            // Without a sources table there are no sources, and hasExpectedContentTables then
            // returns false.
            if (!hasTable(db, SOURCES_TABLE)) return emptyList()
            // Accept any of the known spellings of the grouped flag column.
            val groupedColumn = db.rawQuery("PRAGMA table_info($SOURCES_TABLE)", null).use { cursor ->
                buildSet {
                    while (cursor.moveToNext()) add(cursor.getString(1))
                }
            }.firstOrNull { name ->
                name.equals("isGrouped", ignoreCase = true) ||
                    name.equals("is_grouped", ignoreCase = true) ||
                    name.equals("grouped", ignoreCase = true)
            }
            // With no grouped column the literal 0 is selected, so every source reads as not
            // grouped.
            val groupedExpression = groupedColumn
                ?.let { "`$it`" }
                ?: "0"

            // `table` is backquoted because it is an SQL keyword. Rows come back ordered by id.
            return db.rawQuery(
                "SELECT id, name, `table`, $groupedExpression AS isGrouped FROM $SOURCES_TABLE ORDER BY id",
                null
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        // The flag is read as trimmed text: 1, true or yes in any case mean
                        // grouped. Null, 0, 2 or any other text means not grouped; a stored
                        // integer 1 reads as "1".
                        val value = cursor.getString(3)?.trim()
                        val grouped = value == "1" ||
                            value.equals("true", ignoreCase = true) ||
                            value.equals("yes", ignoreCase = true)

                        add(
                            Source(
                                id = cursor.getInt(0),
                                name = cursor.getString(1),
                                tableName = cursor.getString(2),
                                isGrouped = grouped
                            )
                        )
                    }
                }
            }
        }

        // Matches the exact name among real tables only; views and indexes do not count.
        private fun hasTable(db: SQLiteDatabase, tableName: String): Boolean {
            db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ? LIMIT 1",
                arrayOf(tableName)
            ).use { cursor ->
                return cursor.moveToFirst()
            }
        }

        // The match is case-sensitive, unlike hasColumn. Callers check isValidTableName first, so
        // requireValidTableName does not throw here.
        private fun hasContentColumns(db: SQLiteDatabase, tableName: String): Boolean {
            val tableName = ContentTable.requireValidTableName(tableName)
            val columns = db.rawQuery("PRAGMA table_info($tableName)", null).use { cursor ->
                buildSet {
                    while (cursor.moveToNext()) add(cursor.getString(1))
                }
            }
            // Every content table must have these six columns, which the INSERT and UPDATE
            // statements in applyJsonUpdates rely on.
            return listOf("id", "title", "group", "html", "isFavorite", "showHeader").all(columns::contains)
        }
        // Case-insensitive, and stops at the first matching column.
        private fun hasColumn(db: SQLiteDatabase, tableName: String, columnName: String): Boolean {
            val tableName = ContentTable.requireValidTableName(tableName)
            return db.rawQuery("PRAGMA table_info($tableName)", null).use { cursor ->
                var exists = false
                while (!exists && cursor.moveToNext()) {
                    exists = cursor.getString(1).equals(columnName, ignoreCase = true)
                }
                exists
            }
        }

        // For each ContentTable entry, collects the ids with isFavorite = 1. A missing table or
        // column gives that entry an empty set. A missing file, or any failure outside the
        // per-table query, including an invalid table name, gives an empty map.
        private fun readFavoritePsalmIds(databasePath: String): Map<ContentTable, Set<Int>> {
            return runCatching {
                if (!File(databasePath).exists()) return emptyMap()
                SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    ContentTable.entries.associateWith { table ->
                        val tableName = table.checkedTableName()
                        runCatching {
                            db.rawQuery(
                                "SELECT id FROM $tableName WHERE isFavorite = 1",
                                null
                            ).use { cursor ->
                                buildSet {
                                    while (cursor.moveToNext()) add(cursor.getInt(0))
                                }
                            }
                        }.getOrDefault(emptySet())
                    }
                }
            }.getOrDefault(emptyMap())
        }

        // Used by replaceDatabase on a directly opened file. It issues one UPDATE per id, with no
        // transaction.
        private fun restoreFavorites(db: SQLiteDatabase, favoritePsalmIds: Map<ContentTable, Set<Int>>) {
            favoritePsalmIds.forEach { (table, ids) ->
                val tableName = table.checkedTableName()
                ids.forEach { id ->
                    db.execSQL("UPDATE $tableName SET isFavorite = 1 WHERE id = ?", arrayOf(id))
                }
            }
        }

        // Same restore for the helper-managed connection used by get.
        private fun restoreFavorites(db: SupportSQLiteDatabase, favoritePsalmIds: Map<ContentTable, Set<Int>>) {
            favoritePsalmIds.forEach { (table, ids) ->
                val tableName = table.checkedTableName()
                ids.forEach { id ->
                    db.execSQL("UPDATE $tableName SET isFavorite = 1 WHERE id = ?", arrayOf(id))
                }
            }
        }

    }
}
