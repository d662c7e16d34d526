package ro.priretro.doxologia.ui

import ro.priretro.doxologia.data.ContentTable

/**
 * By default this opens psalm 13 of psaltirea in the night theme with an empty link back stack.
 */
data class ReaderSettings(
    val selectedContentTable: ContentTable = ContentTable.psaltirea,
    val selectedPsalmId: Int = 13,
    val query: String = "",
    val fontScale: Float = 1f,
    val themeMode: ReaderThemeMode = ReaderThemeMode.Noapte,
    val fullScreen: Boolean = false,
    val keepScreenOn: Boolean = false,
    val bottomBarStyle: BottomBarStyle = BottomBarStyle.Fixed,
    val linkNavigationBackStack: List<Int> = emptyList()
)
