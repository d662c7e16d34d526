/*
 * Warms the image cache, at the given pixel size, for the psalm on each emitted page and for the
 * psalms on the pages either side.
 */
package ro.priretro.doxologia.ui

import kotlinx.coroutines.flow.FlowCollector

import ro.priretro.doxologia.data.Psalm

internal class PsalmPreloadCollector(
    private val psalms: List<Psalm>,
    private val preloadImageWidthPx: Int,
    private val preloadImageHeightPx: Int,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Warm the image cache for the current page and its neighbours.
        listOf(value, value - 1, value + 1).forEach { index ->
            val psalm = psalms.getOrNull(index)
            // Only psalms whose html has an "<img" tag, in any case, are warmed. Out-of-range
            // neighbours, such as -1 for page 0, give null and are skipped.
            if (psalm != null && psalm.html.contains("<img", ignoreCase = true)) {
                psalm.img.warmPsalmImageCache(
                    preloadImageWidthPx = preloadImageWidthPx,
                    preloadImageHeightPx = preloadImageHeightPx,
                )
            }
        }
    }
}
