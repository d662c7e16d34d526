/*
 * Pairs a source id and name with a table name and grouped flag.
 */
package ro.priretro.doxologia.data

data class Source(
    val id: Int,
    val name: String,
    val tableName: String,
    val isGrouped: Boolean = false
)
