/*
 * Bundles optional heading texts, an image-tag flag and verse lines for one psalm.
 */
package ro.priretro.doxologia.ui

internal data class ParsedPsalm(
    val ornament: String?,
    val title: String?,
    val subtitle: String?,
    val hasImageTag: Boolean,
    val verses: List<VerseLine>
)
