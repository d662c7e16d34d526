/*
 * Describes an available database file by optional etag, modification time and byte length.
 */
package ro.priretro.doxologia.data

data class AvailableDatabaseFile(
    val etag: String?,
    val lastModified: Long,
    val contentLength: Long,
)
