/*
 * Forwards Compose tap detection to two callbacks; because onDoubleTap is set, detectTapGestures
 * holds onTap until a second tap is ruled out.
 */
package ro.priretro.doxologia.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class HtmlPsalmViewTapHandler(
    private val onDoubleTap: () -> Unit,
    private val onTap: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = { onDoubleTap() },
            onTap = { onTap() }
        )
    }
}
