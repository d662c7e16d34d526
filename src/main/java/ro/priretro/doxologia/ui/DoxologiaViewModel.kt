package ro.priretro.doxologia.ui

private const val PREFS_NAME = "reader_settings"
private const val PREF_FONT_SCALE = "font_scale"
private const val PREF_KEEP_SCREEN_ON = "keep_screen_on"
private const val PREF_THEME_MODE = "theme_mode"
private const val PREF_BOTTOM_BAR_STYLE = "bottom_bar_style"
private const val PREF_SELECTED_CONTENT_TABLE = "selected_content_table"
private const val PREF_SELECTED_PSALM_ID = "selected_psalm_id"
/**
 * Starts with PREF_SELECTED_PSALM_ID's text, so matching keys by prefix alone catches both.
 */
private const val PREF_SELECTED_PSALM_ID_PREFIX = "selected_psalm_id_"
