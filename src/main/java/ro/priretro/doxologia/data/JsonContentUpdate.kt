/*
 * Holds one content entry parsed from a JSON update file, with its target table and an optional
 * merge target.
 */
package ro.priretro.doxologia.data

internal data class JsonContentUpdate(
    val table: ContentTable,
    val title: String,
    val group: String,
    val html: String,
    val showHeader: Boolean,
    val img: ByteArray? = null,
    val mergeTitle: String? = null,
    val mergeTable: ContentTable? = null,
)
