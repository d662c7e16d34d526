/*
 * Three fixed composable lambdas, each showing one constant Text label; the first two take a
 * RowScope receiver, so they fit a button's content slot.
 */
package ro.priretro.doxologia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    val updateButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Actualizează")
    }
    val laterButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Mai târziu")
    }
    val updateAvailableText: @Composable (() -> Unit) = {
        Text("Actualizare disponibilă")
    }
}
