/*
 * Picks one of two Material 3 color schemes from the reader theme mode and wraps content in
 * MaterialTheme with it. Noapte and Implicit both resolve to the night scheme, so only Zi gives
 * light colors; Noapte is also the default argument.
 */
package ro.priretro.doxologia.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ro.priretro.doxologia.ui.ReaderThemeMode

/**
 * Secondary color in both schemes, and onSecondaryContainer in the day scheme.
 */
private val DarkBlue = Color(0xFF17395C)
private val BlueAccent = Color(0xFF5D8FCA)
private val Ink = Color(0xFF06080D)

private val NightColors: ColorScheme = darkColorScheme(
    primary = BlueAccent,
    onPrimary = Color.White,
    secondary = DarkBlue,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF102A45),
    onSecondaryContainer = Color.White,
    background = Ink,
    onBackground = Color(0xFFF4F7FB),
    surface = Color(0xFF0D1420),
    onSurface = Color(0xFFF4F7FB),
)

private val DayColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF5481B6),
    onPrimary = Color.White,
    secondary = DarkBlue,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDFEBFA),
    onSecondaryContainer = DarkBlue,
    background = Color.White,
    onBackground = Color(0xFF111111),
    surface = Color.White,
    onSurface = Color(0xFF111111),
)

@Composable
fun DoxologiaTheme(
    themeMode: ReaderThemeMode = ReaderThemeMode.Noapte,
    content: @Composable () -> Unit
) {
    // A when used as an expression must be exhaustive, so adding a ReaderThemeMode constant fails
    // to compile until it is mapped here.
    val scheme = when (themeMode) {
        ReaderThemeMode.Noapte -> NightColors
        ReaderThemeMode.Implicit -> NightColors
        ReaderThemeMode.Zi -> DayColors
    }
    // Typography is read from the enclosing MaterialTheme, or its defaults if there is none, so
    // only the colors are overridden.
    MaterialTheme(
        colorScheme = scheme,
        typography = MaterialTheme.typography,
        content = content
    )
}
