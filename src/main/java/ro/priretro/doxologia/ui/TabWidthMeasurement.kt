/*
 * Stores a tab's measured width, never below minTabWidthPx, under its psalm id, so selector
 * scrolling uses real widths.
 */
package ro.priretro.doxologia.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntSize

import ro.priretro.doxologia.data.Psalm

internal class TabWidthMeasurement(
    private val tabWidthsPx: SnapshotStateMap<Int, Int>,
    private val psalm: Psalm,
    private val minTabWidthPx: Int,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        tabWidthsPx[psalm.id] = size.width.coerceAtLeast(minTabWidthPx)
    }
}
