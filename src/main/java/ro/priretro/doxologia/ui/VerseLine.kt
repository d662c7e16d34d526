/*
 * Immutable value for one displayed verse line; every field except number and text has a default.
 */
package ro.priretro.doxologia.ui

internal data class VerseLine(
    val number: String?,
    val text: String,
    val style: VerseLineStyle = VerseLineStyle.Normal,
    val psalmLink: PsalmLink? = null,
    val inlineContent: List<VerseInlineContent> = emptyList(),
    val compactSpacing: Boolean = false,
)
