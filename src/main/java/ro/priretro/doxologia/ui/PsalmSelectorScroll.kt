package ro.priretro.doxologia.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import ro.priretro.doxologia.data.Psalm

internal suspend fun scrollSelectorToSelectedPsalm(
    psalms: List<Psalm>,
    pagerState: PagerState,
    listState: LazyListState,
    selectedId: Int,
    minTabWidthPx: Int,
    tabWidthsPx: SnapshotStateMap<Int, Int>,
) {
    val selectedIndex = psalms.indexOfFirst { psalm -> psalm.id == selectedId }
    // Does nothing if the id is not found (index -1) or while the pager or list is mid-scroll, so
    // a drag is not interrupted.
    if (selectedIndex >= 0 && !pagerState.isScrollInProgress && !listState.isScrollInProgress) {
        scrollSelectorToPsalmIndex(
            psalms = psalms,
            listState = listState,
            minTabWidthPx = minTabWidthPx,
            tabWidthsPx = tabWidthsPx,
            targetPsalmIndex = selectedIndex,
        )
    }
}

internal suspend fun scrollSelectorToPsalmIndex(
    psalms: List<Psalm>,
    listState: LazyListState,
    minTabWidthPx: Int,
    tabWidthsPx: SnapshotStateMap<Int, Int>,
    targetPsalmIndex: Int,
) {
    val (index, offset) = scrollPositionToItemOffset(
        psalms = psalms,
        tabWidthsPx = tabWidthsPx,
        minTabWidthPx = minTabWidthPx,
        scrollPositionPx = centeredScrollFor(minTabWidthPx, tabWidthsPx, psalms, targetPsalmIndex),
    )
    listState.animateScrollToItem(index = index, scrollOffset = offset)
}

/**
 * The selector row is padded by half its width on each side, so the scroll position that centres a
 * tab is the distance from the row's start to that tab's middle. Unmeasured tabs count as
 * minTabWidthPx wide.
 */
internal fun centeredScrollFor(
    minTabWidthPx: Int,
    tabWidthsPx: Map<Int, Int>,
    psalms: List<Psalm>,
    index: Int,
): Float {
    val before = psalms.take(index).sumOf { tabWidthsPx[it.id] ?: minTabWidthPx }
    return before + (psalms.getOrNull(index)?.let { tabWidthsPx[it.id] } ?: minTabWidthPx) / 2f
}

/**
 * The tab that holds scrollPositionPx, and how far into it the position lies.
 */
internal fun scrollPositionToItemOffset(
    psalms: List<Psalm>,
    tabWidthsPx: Map<Int, Int>,
    minTabWidthPx: Int,
    scrollPositionPx: Float,
): Pair<Int, Int> {
    var start = 0
    psalms.forEachIndexed { index, psalm ->
        val width = tabWidthsPx[psalm.id] ?: minTabWidthPx
        if (scrollPositionPx < start + width || index == psalms.lastIndex) {
            return index to (scrollPositionPx - start).toInt().coerceAtLeast(0)
        }
        start += width
    }
    return 0 to 0
}
