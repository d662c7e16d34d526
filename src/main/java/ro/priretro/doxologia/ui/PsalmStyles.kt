package ro.priretro.doxologia.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object PsalmStyles {
    /**
     * ARGB literals; the leading FF makes both colors fully opaque.
     */
    val titleColor: Color = Color(0xFFE57373)
    val smallColor: Color = Color(0xFF81D4FA)

    val contentHorizontalPadding = 18.dp
    val contentVerticalPadding = 22.dp
    val titleFontSize = 26.sp
    val subtitleFontSize = 18.sp
    val bodyFontSize = 16.sp
    val slavaFontSize = 16.sp
    val titleLetterSpacing = 1.5.sp
    val titleBottomSpacing = 20.dp
    val subtitleBottomSpacing = 28.dp
    val itemImageBottomSpacing = 28.dp
    val itemImageMaxHeight = 260.dp

    val bottomSpacing = 0.dp
    val verseSpacing = 12.dp

    /**
     * These are unitless factors rather than sp or dp; for example, 0.90 of a 16.sp size gives
     * 14.4.sp.
     */
    val lineHeightMultiplier = 1.35f
    val smallTextScale = 0.90f
    val firstParagraphIndent = 18.dp
    val firstParagraphFirstLetterScale = 1.08f

    val headerOrnamentBottomPadding = 18.dp
    val footerOrnamentTopPadding = 52.dp
    val emptyOrnamentHeight = 12.dp
    val ornamentHeight = 52.dp
    val footerOrnamentHeight = 32.dp
    /**
     * Alphas range from 0 (transparent) to 1 (opaque).
     */
    val ornamentAlpha = 0.86f

    val slavaAlpha = 0.80f
}
