/*
 * Holds the reader's state in one ReaderSettings flow seeded from SharedPreferences, and derives
 * the psalm lists and the shown psalm from it. Every state change goes through update, which
 * replaces the state and writes the persisted fields back. The list flows use flatMapLatest, so a
 * table change or new query drops the previous repository subscription and starts the matching
 * one. Favorite toggles go straight to the repository and leave the settings alone.
 */
package ro.priretro.doxologia.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import ro.priretro.doxologia.data.ContentTable
import ro.priretro.doxologia.data.Psalm
import ro.priretro.doxologia.data.PsalmRepository

private const val PREFS_NAME = "reader_settings"
private const val PREF_FONT_SCALE = "font_scale"
private const val PREF_KEEP_SCREEN_ON = "keep_screen_on"
private const val PREF_THEME_MODE = "theme_mode"
private const val PREF_BOTTOM_BAR_STYLE = "bottom_bar_style"
private const val PREF_SELECTED_CONTENT_TABLE = "selected_content_table"
private const val PREF_SELECTED_PSALM_ID = "selected_psalm_id"
/**
 * Followed by a content table's name to form the key holding that table's last selected psalm id.
 */
private const val PREF_SELECTED_PSALM_ID_PREFIX = "selected_psalm_id_"

class DoxologiaViewModel(
    private val repository: PsalmRepository,
    context: Context,
) : ViewModel() {
    /**
     * Property initializers run top to bottom, so prefs must stay above initialContentTable and
     * settings, which read it during construction.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val initialContentTable = ContentTable.fromStorageName(
        prefs.getString(PREF_SELECTED_CONTENT_TABLE, ContentTable.psaltirea.name),
    )

    /**
     * fontScale is clamped to the same 0.8–1.6 range the font buttons keep, so a bad stored value
     * can't escape it; only this first read allows the legacy psalm id fallback.
     */
    private val settings = MutableStateFlow(
        ReaderSettings(
            selectedContentTable = initialContentTable,
            selectedPsalmId = savedPsalmIdFor(initialContentTable, useLegacyFallback = true),
            fontScale = prefs.getFloat(PREF_FONT_SCALE, 1f).coerceIn(0.8f, 1.6f),
            themeMode = ReaderThemeMode.fromStorageName(prefs.getString(PREF_THEME_MODE, ReaderThemeMode.Zi.storageName)),
            keepScreenOn = prefs.getBoolean(PREF_KEEP_SCREEN_ON, false),
            bottomBarStyle = BottomBarStyle.fromStorageName(prefs.getString(PREF_BOTTOM_BAR_STYLE, BottomBarStyle.Fixed.storageName)),
        ),
    )

    val readerSettings: StateFlow<ReaderSettings> = settings

    /**
     * Always the whole selected table, ignoring the query; WhileSubscribed(5_000) keeps the
     * upstream alive five seconds after the last collector leaves.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val allPsalms: StateFlow<List<Psalm>> = settings
        .flatMapLatest { repository.observeAll(it.selectedContentTable) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    val psalms: StateFlow<List<Psalm>> = settings
        .flatMapLatest {
            // A blank or whitespace-only query shows the whole table, so psalms doubles as the
            // search result list.
            if (it.query.isBlank()) {
                repository.observeAll(it.selectedContentTable)
            } else {
                repository.search(it.selectedContentTable, it.query)
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Falls back to the first psalm when the stored id isn't in the list, such as the default 0 or
     * a psalm filtered out by a search; null only while the list is empty.
     */
    val selectedPsalm: StateFlow<Psalm?> = combine(settings, psalms) { state, current ->
        current.firstOrNull { it.id == state.selectedPsalmId } ?: current.firstOrNull()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    @OptIn(ExperimentalCoroutinesApi::class)
    val favoritePsalms: StateFlow<List<Psalm>> = settings
        .flatMapLatest { repository.observeFavorites(it.selectedContentTable) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun selectContentTable(contentTable: ContentTable) {
        update {
            // Reselecting the current table keeps query and back stack; a new table restores its
            // own saved psalm id and resets search and link history.
            if (it.selectedContentTable == contentTable) {
                it
            } else {
                it.copy(
                    selectedContentTable = contentTable,
                    selectedPsalmId = savedPsalmIdFor(contentTable),
                    query = "",
                    linkNavigationBackStack = emptyList(),
                )
            }
        }
    }

    fun selectPsalm(id: Int) {
        update { it.copy(selectedPsalmId = id, query = "", linkNavigationBackStack = emptyList()) }
    }

    /**
     * Unlike selectPsalm, keeps the query so the search results stay in place.
     */
    fun showPsalmInSearchResults(id: Int) {
        update { it.copy(selectedPsalmId = id) }
    }

    /**
     * Pushes the source id for navigateBackFromLink; a link to the same psalm only clears the
     * query and pushes nothing.
     */
    fun navigateToLinkedPsalm(sourcePsalmId: Int, targetPsalmId: Int) {
        update { current ->
            if (targetPsalmId == sourcePsalmId) {
                current.copy(query = "")
            } else {
                current.copy(
                    selectedPsalmId = targetPsalmId,
                    query = "",
                    linkNavigationBackStack = current.linkNavigationBackStack + sourcePsalmId,
                )
            }
        }
    }

    fun navigateBackFromLink() {
        update { current ->
            val previous = current.linkNavigationBackStack.lastOrNull() ?: return@update current
            current.copy(
                selectedPsalmId = previous,
                query = "",
                linkNavigationBackStack = current.linkNavigationBackStack.dropLast(1),
            )
        }
    }

    fun previousSearchResult() {
        moveSearchResultBy(-1)
    }

    fun nextSearchResult() {
        moveSearchResultBy(1)
    }

    /**
     * Steps through search results with wraparound and does nothing without a query or results. If
     * the selected psalm isn't among them, forward starts at the first and backward at the last.
     * With 5 results, index 0 and delta -1 give (-1 % 5 + 5) % 5 = 4, the last result.
     */
    private fun moveSearchResultBy(delta: Int) {
        val results = psalms.value
        if (settings.value.query.isBlank() || results.isEmpty()) return
        val currentIndex = results.indexOfFirst { it.id == settings.value.selectedPsalmId }
        val nextIndex = if (currentIndex == -1) {
            if (delta > 0) 0 else results.lastIndex
        } else {
            (currentIndex + delta).floorMod(results.size)
        }
        update { it.copy(selectedPsalmId = results[nextIndex].id) }
    }

    /**
     * Kotlin's % keeps the dividend's sign, so -1 % 5 is -1; adding mod and taking % again maps it
     * into 0 until mod.
     */
    private fun Int.floorMod(mod: Int): Int = ((this % mod) + mod) % mod

    fun search(query: String) {
        update { it.copy(query = query) }
    }

    fun clearSearch() {
        update { it.copy(query = "") }
    }

    /**
     * Steps of 0.1 within 0.8–1.6, so 1.55 becomes 1.6 rather than 1.65.
     */
    fun increaseFont() = update { it.copy(fontScale = (it.fontScale + 0.1f).coerceAtMost(1.6f)) }

    fun decreaseFont() = update { it.copy(fontScale = (it.fontScale - 0.1f).coerceAtLeast(0.8f)) }

    fun setThemeMode(themeMode: ReaderThemeMode) = update { it.copy(themeMode = themeMode) }

    fun toggleFullScreen() = update { it.copy(fullScreen = !it.fullScreen) }

    fun toggleKeepScreenOn() = update { it.copy(keepScreenOn = !it.keepScreenOn) }

    fun toggleBottomBarStyle() = update {
        it.copy(
            bottomBarStyle = if (it.bottomBarStyle == BottomBarStyle.Floating) {
                BottomBarStyle.Fixed
            } else {
                BottomBarStyle.Floating
            },
        )
    }

    /**
     * Writes the negation of the passed psalm's isFavorite for the currently selected table.
     */
    fun toggleFavorite(psalm: Psalm) {
        viewModelScope.launch {
            repository.setFavorite(settings.value.selectedContentTable, psalm.id, !psalm.isFavorite)
        }
    }

    /**
     * Sets the new state, then writes every persisted field, not just the changed one; query,
     * fullScreen and the link back stack stay in memory only. The psalm id goes under both the
     * single legacy key and the current table's key, and apply() saves in the background.
     */
    private fun update(block: (ReaderSettings) -> ReaderSettings) {
        val next = block(settings.value)
        settings.value = next
        prefs.edit()
            .putFloat(PREF_FONT_SCALE, next.fontScale)
            .putString(PREF_THEME_MODE, next.themeMode.storageName)
            .putInt(PREF_SELECTED_PSALM_ID, next.selectedPsalmId)
            .putInt(selectedPsalmIdPref(next.selectedContentTable), next.selectedPsalmId)
            .putString(PREF_SELECTED_CONTENT_TABLE, next.selectedContentTable.name)
            .putBoolean(PREF_KEEP_SCREEN_ON, next.keepScreenOn)
            .putString(PREF_BOTTOM_BAR_STYLE, next.bottomBarStyle.storageName)
            .apply()
    }

    // The legacy fallback reads the single, table-independent id stored before per-table ids existed.
    private fun savedPsalmIdFor(contentTable: ContentTable, useLegacyFallback: Boolean = false): Int {
        // Without the legacy flag a table with no saved id starts at 0, which selectedPsalm turns
        // into the first psalm unless one has id 0.
        val fallback = if (useLegacyFallback) prefs.getInt(PREF_SELECTED_PSALM_ID, 0) else 0
        return prefs.getInt(selectedPsalmIdPref(contentTable), fallback)
    }

    private fun selectedPsalmIdPref(contentTable: ContentTable): String {
        return "$PREF_SELECTED_PSALM_ID_PREFIX${contentTable.name}"
    }
}
