/*
 * Immutable psalm record with optional image bytes and favorite and header flags.
 */
package ro.priretro.doxologia.data

data class Psalm(
    val id: Int,
    val title: String,
    val group: String,
    val html: String,
    val img: ByteArray? = null,
    val isFavorite: Boolean = false,
    val showHeader: Boolean = false
)
