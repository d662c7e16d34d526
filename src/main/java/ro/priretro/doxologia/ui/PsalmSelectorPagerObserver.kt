/*
 * Keeps the tab selector row following the pager. snapshotFlow emits the current page and its
 * offset fraction whenever either changes, and PsalmSelectorScrollCollector scrolls listState to
 * match.
 */
package ro.priretro.doxologia.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap

import ro.priretro.doxologia.data.Psalm

/**
 * Suspends for as long as the flow is collected, which lasts until the calling coroutine is
 * cancelled.
 */
internal suspend fun observePagerToSelector(
    psalms: List<Psalm>,
    pagerState: PagerState,
    listState: LazyListState,
    minTabWidthPx: Int,
    tabWidthsPx: SnapshotStateMap<Int, Int>,
) {
    snapshotFlow { pagerState.currentPage to pagerState.currentPageOffsetFraction }
        .collect(
            PsalmSelectorScrollCollector(
                psalms = psalms,
                listState = listState,
                minTabWidthPx = minTabWidthPx,
                tabWidthsPx = tabWidthsPx,
            ),
        )
}
