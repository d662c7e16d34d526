/*
 * Describes the content tables and keeps the current list of them. The list starts as a fallback
 * holding only psaltirea; populateFromSources replaces it with tables built from Source records,
 * and resetToFallback restores the fallback. The list sits in a volatile field, so a reader on
 * another thread sees the latest assignment. The lookup functions match a given name against that
 * list: fromStorageName always returns some table, while fromRemoteTableName returns null when
 * nothing matches.
 */
package ro.priretro.doxologia.data

import java.util.Locale

data class ContentTable(
    val id: Int,
    val tableName: String,
    val displayName: String,
    val storageName: String,
    val searchHint: String,
    val emptyListName: String,
    val isGrouped: Boolean = false,
) {
    /**
     * For tables built by populateFromSources, storageName is set to the table name, so name
     * equals tableName there.
     */
    val name: String
        get() = storageName

    companion object {
        /**
         * An identifier-like name is a letter or underscore followed by letters, digits or
         * underscores: "table_1" passes, while "1table" and "my-table" fail.
         */
        private val tableNameRegex = Regex("[A-Za-z_][A-Za-z0-9_]*")
        val psaltirea = ContentTable(1, "psaltirea", "Psaltirea", "psaltirea", "Caută în Psaltirea", "psalmi")

        private val fallbackEntries = listOf(psaltirea)

        @Volatile
        private var loadedEntries: List<ContentTable> = fallbackEntries
        val entries: List<ContentTable>
            get() = loadedEntries

        fun populateFromSources(sources: List<Source>) {
            // Sources with an invalid table name or a blank name are dropped and the rest are
            // sorted by id. If none remain, the fallback list stays, so entries is never empty.
            loadedEntries = sources
                .filter { isValidTableName(it.tableName) && it.name.isNotBlank() }
                .sortedBy(Source::id)
                .map { source ->
                    ContentTable(
                        id = source.id,
                        tableName = source.tableName,
                        displayName = source.name,
                        storageName = source.tableName,
                        searchHint = "Caută în ${source.name}",
                        emptyListName = source.name.lowercase(Locale.ROOT),
                        isGrouped = source.isGrouped,
                    )
                }
                .ifEmpty { fallbackEntries }
        }

        fun resetToFallback() {
            loadedEntries = fallbackEntries
        }

        fun isValidTableName(tableName: String): Boolean =
            tableNameRegex.matches(tableName)

        fun requireValidTableName(tableName: String): String {
            require(isValidTableName(tableName)) { "Invalid content table name: $tableName" }
            return tableName
        }

        /**
         * The name is trimmed and compared, ignoring case, with name, tableName and displayName in
         * list order. A null or unmatched name gives the first entry, and psaltirea only if the
         * list were empty.
         */
        fun fromStorageName(storageName: String?): ContentTable {
            val normalizedName = storageName?.trim()
            return entries.firstOrNull { table ->
                normalizedName != null && (
                    table.name.equals(normalizedName, ignoreCase = true) ||
                        table.tableName.equals(normalizedName, ignoreCase = true) ||
                        table.displayName.equals(normalizedName, ignoreCase = true)
                    )
            } ?: entries.firstOrNull() ?: psaltirea
        }

        /**
         * The name is trimmed, lowercased and has hyphens turned into underscores, so " Foo-Bar "
         * becomes "foo_bar". Null input never matches, so the result is null.
         */
        fun fromRemoteTableName(tableName: String?): ContentTable? {
            val normalizedName = tableName
                ?.trim()
                ?.lowercase(Locale.ROOT)
                ?.replace("-", "_")

            return entries.firstOrNull { table ->
                listOf(table.tableName, table.name, table.displayName).any { candidate ->
                    candidate.lowercase(Locale.ROOT) == normalizedName
                }
            }
        }
    }
}
