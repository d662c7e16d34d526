/*
 * Sealed set of inline verse fragments: plain, marked or search-matched text, or a psalm link.
 */
package ro.priretro.doxologia.ui

internal sealed interface VerseInlineContent {
    data class Text(val value: String) : VerseInlineContent
    data class Marked(val value: String) : VerseInlineContent
    data class SearchMatch(val value: String) : VerseInlineContent
    data class Link(val psalmLink: PsalmLink) : VerseInlineContent
}
