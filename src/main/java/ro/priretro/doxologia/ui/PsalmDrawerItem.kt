/*
 * Renders one psalm as a navigation drawer entry in a lazy list, taking the psalm from items by
 * index. The entry is highlighted when its psalm id equals selectedId, and a click passes that id
 * to onSelect.
 */
package ro.priretro.doxologia.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ro.priretro.doxologia.data.Psalm

internal class PsalmDrawerItem(
    private val items: List<Psalm>,
    private val selectedId: Int,
    private val contentTextColor: Color,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // index must lie within items, since list indexing throws otherwise.
        val psalm = items[index]
        val selected = psalm.id == selectedId
        // Selected entries get a primary tint at 16% alpha and primary text; unselected entries
        // are transparent, with contentTextColor text at 80% alpha.
        val drawerColors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f),
            unselectedContainerColor = Color.Transparent,
            selectedTextColor = MaterialTheme.colorScheme.primary,
            unselectedTextColor = contentTextColor.copy(alpha = 0.8f),
        )
        // Keyed on onSelect and psalm, so the same click lambda is reused across recompositions
        // until either one changes.
        val onDrawerClick = remember(onSelect, psalm) {
            { onSelect(psalm.id) }
        }
        NavigationDrawerItem(
            label = { PsalmDrawerLabel(psalm) },
            selected = selected,
            onClick = onDrawerClick,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            shape = RoundedCornerShape(8.dp),
            colors = drawerColors,
        )
    }
}
