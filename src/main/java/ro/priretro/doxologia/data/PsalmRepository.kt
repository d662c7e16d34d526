/*
 * Reads psalm rows from a content table chosen on each call and exposes them as flows, and it
 * writes the favourite flag. Every observing flow maps the shared refresh counter, so each write
 * in setFavorite bumps that counter and makes every live query run again on the IO dispatcher.
 * Search takes the full ordered list and filters it in memory.
 */
package ro.priretro.doxologia.data

import android.database.Cursor
import androidx.sqlite.db.SimpleSQLiteQuery
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class PsalmRepository(
    private val database: AppDatabase
) {
    // Bumped after every write so that observing flows re-run their queries.
    private val refreshSignal = MutableStateFlow(0)

    fun observeAll(contentTable: ContentTable): Flow<List<Psalm>> =
        refreshSignal.map { queryPsalms("SELECT * FROM ${contentTable.checkedTableName()} ORDER BY id") }

    fun observePsalm(contentTable: ContentTable, id: Int): Flow<Psalm?> =
        refreshSignal.map { queryPsalms("SELECT * FROM ${contentTable.checkedTableName()} WHERE id = ?", arrayOf(id)).firstOrNull() }

    fun observeFavorites(contentTable: ContentTable): Flow<List<Psalm>> =
        refreshSignal.map { queryPsalms("SELECT * FROM ${contentTable.checkedTableName()} WHERE isFavorite = 1 ORDER BY id") }

    fun search(contentTable: ContentTable, query: String): Flow<List<Psalm>> =
        observeAll(contentTable).map { psalms ->
            val normalizedQuery = query.searchNormalize()
            // A query made only of spaces normalizes to blank, so the full list comes back
            // unfiltered.
            if (normalizedQuery.isBlank()) {
                psalms
            } else {
                psalms.filter { psalm ->
                    psalm.title.searchNormalize().contains(normalizedQuery) ||
                        psalm.html.searchNormalize().contains(normalizedQuery)
                }
            }
        }

    suspend fun setFavorite(contentTable: ContentTable, id: Int, favorite: Boolean) {
        withContext(Dispatchers.IO) {
            database.writableDatabase().execSQL(
                "UPDATE ${contentTable.checkedTableName()} SET isFavorite = ? WHERE id = ?",
                arrayOf(if (favorite) 1 else 0, id)
            )
        }
        // The bump runs only after the update has finished, so re-run queries see the new flag.
        // Incrementing always yields a different value, which a StateFlow needs before it emits.
        refreshSignal.update { it + 1 }
    }

    private suspend fun queryPsalms(sql: String, bindArgs: Array<Any?> = emptyArray()): List<Psalm> = withContext(Dispatchers.IO) {
        // The use block closes the cursor even if mapping a row throws.
        database.readableDatabase().query(SimpleSQLiteQuery(sql, bindArgs)).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(cursor.toPsalm())
                }
            }
        }
    }

    /**
     * A missing or NULL img column gives null. The favourite and header flags are true only when
     * the stored value is 1, so NULL or any other value reads as false.
     */
    private fun Cursor.toPsalm(): Psalm =
        Psalm(
            id = getInt(getColumnIndexOrThrow("id")),
            title = getString(getColumnIndexOrThrow("title")),
            group = getString(getColumnIndexOrThrow("group")),
            html = getString(getColumnIndexOrThrow("html")),
            img = getColumnIndex("img").takeIf { it >= 0 && !isNull(it) }?.let(::getBlob),
            isFavorite = getColumnIndexOrThrow("isFavorite").let { index -> if (isNull(index)) null else getInt(index) } == 1,
            showHeader = getColumnIndexOrThrow("showHeader").let { index -> if (isNull(index)) null else getInt(index) } == 1
        )
}

/**
 * Both the comma-below and the cedilla forms of s and t are folded, so "Îndurare" and "indurare"
 * match each other.
 */
internal fun String.searchNormalize(): String = lowercase(Locale.ROOT)
    .replace("\u0103", "a")
    .replace("\u00e2", "a")
    .replace("\u00ee", "i")
    .replace("\u0219", "s")
    .replace("\u015f", "s")
    .replace("\u021b", "t")
    .replace("\u0163", "t")
