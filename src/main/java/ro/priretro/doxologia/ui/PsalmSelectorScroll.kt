package ro.priretro.doxologia.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import ro.priretro.doxologia.data.Psalm

private suspend fun scrollSelectorToSelectedPsalm(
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
