/*
 * Layout styles a verse line can take; VerseLine defaults to Normal.
 */
package ro.priretro.doxologia.ui

enum class VerseLineStyle {
    Normal,
    Small,
    FirstParagraph,
    Subtitle,
    Slava,
    LeftSlava,
    Image,
}
