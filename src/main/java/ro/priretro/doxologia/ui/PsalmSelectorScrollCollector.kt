/*
 * Makes the selector row slide in step with the pager. It finds the tab centre for the current
 * page and for the neighbour being dragged toward, then interpolates between them by the drag
 * fraction. The result becomes an item index and offset.
 */
package ro.priretro.doxologia.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlin.math.absoluteValue

import kotlinx.coroutines.flow.FlowCollector

import ro.priretro.doxologia.data.Psalm

internal class PsalmSelectorScrollCollector(
    private val psalms: List<Psalm>,
    private val listState: LazyListState,
    private val minTabWidthPx: Int,
    private val tabWidthsPx: SnapshotStateMap<Int, Int>,
) : FlowCollector<Pair<Int, Float>> {
    override suspend fun emit(value: Pair<Int, Float>) {
        val (currentPage, currentPageOffsetFraction) = value
        // Ignores pages outside psalms, which also covers an empty list.
        if (currentPage < 0 || currentPage >= psalms.size) return

        val targetPage = when {
            // At either end the clamp makes the target equal the current page, so the row stays
            // still.
            currentPageOffsetFraction > 0f -> (currentPage + 1).coerceAtMost(psalms.lastIndex)
            currentPageOffsetFraction < 0f -> (currentPage - 1).coerceAtLeast(0)
            else -> currentPage
        }
        val currentScroll = centeredScrollFor(minTabWidthPx, tabWidthsPx, psalms, currentPage)
        val targetScroll = centeredScrollFor(minTabWidthPx, tabWidthsPx, psalms, targetPage)
        // Move between the two tab centres by how far the pager has been dragged.
        val scrollPosition =
            currentScroll + (targetScroll - currentScroll) * currentPageOffsetFraction.absoluteValue
        // With 100 px tabs at page 2 and fraction 0.25, the centres 250 and 350 give 275, which
        // maps to item 2 at offset 75.
        val (index, offset) = scrollPositionToItemOffset(
            psalms = psalms,
            tabWidthsPx = tabWidthsPx,
            minTabWidthPx = minTabWidthPx,
            scrollPositionPx = scrollPosition,
        )
        // Scrolls without animation because every drag frame emits a new value.
        listState.scrollToItem(index = index, scrollOffset = offset)
    }
}
