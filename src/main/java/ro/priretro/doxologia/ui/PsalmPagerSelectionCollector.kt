/*
 * Turns settled pager page indexes into selection changes, calling onSelect with the paged psalm's
 * id only when no programmatic scroll target is pending and the id differs from selectedId.
 */
package ro.priretro.doxologia.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import ro.priretro.doxologia.data.Psalm

internal class PsalmPagerSelectionCollector(
    private val psalms: List<Psalm>,
    private val selectedId: Int,
    private val onSelect: (Int) -> Unit,
    private val programmaticTargetPsalmId: MutableState<Int?>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Page indexes outside psalms are ignored.
        val pagedPsalm = psalms.getOrNull(value) ?: return
        // Page changes caused by a programmatic scroll do not change the selection.
        if (programmaticTargetPsalmId.value == null && pagedPsalm.id != selectedId) {
            onSelect(pagedPsalm.id)
        }
    }
}
