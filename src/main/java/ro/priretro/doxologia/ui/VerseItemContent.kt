/*
 * Renders one lazy-list row per verse line: image lines draw the shared inline image, other lines
 * go to VerseLineContent with the colour, size, scale and link callback held here. A spacer
 * follows the row unless parsed.verses has no entry after this index or the line asks for compact
 * spacing, and image rows get their own bottom gap instead of the verse gap.
 */
package ro.priretro.doxologia.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.TextUnit

internal class VerseItemContent(
    private val items: List<VerseLine>,
    private val itemImage: ImageBitmap,
    private val foreground: Color,
    private val baseSize: TextUnit,
    private val fontScale: Float,
    private val onPsalmLinkClick: (String) -> Unit,
    private val parsed: ParsedPsalm
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // index must be valid for items, since it is read without a range check.
        val item = items[index]
        if (item.style == VerseLineStyle.Image) {
            PsalmInlineImage(itemImage = itemImage)
        } else {
            VerseLineContent(
                line = item,
                foreground = foreground,
                baseSize = baseSize,
                fontScale = fontScale,
                onPsalmLinkClick = onPsalmLinkClick
            )
        }
        if (parsed.verses.getOrNull(index + 1) != null && !item.compactSpacing) {
            Spacer(
                Modifier.height(
                    if (item.style == VerseLineStyle.Image) {
                        PsalmStyles.itemImageBottomSpacing
                    } else {
                        PsalmStyles.verseSpacing
                    }
                )
            )
        }
    }
}
