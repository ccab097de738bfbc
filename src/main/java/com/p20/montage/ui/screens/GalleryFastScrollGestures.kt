/*
 * Turns a press-and-drag on a pointer input area into jumps through a lazy grid. The pointer's
 * vertical position within the area is mapped proportionally onto an item index. Each gesture sets
 * the shared dragging flag true on first down and false when the tracked pointer lifts or
 * disappears. Each chosen index is written to targetIndex before the grid scrolls, and every move
 * cancels the previous scroll job before launching the next in the supplied scope.
 */
package com.p20.montage.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

internal class GalleryFastScrollGestures(
    private val dragging: MutableState<Boolean>,
    private val itemCount: Int,
    private val scope: CoroutineScope,
    private val targetIndex: MutableIntState,
    private val gridState: LazyGridState,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(receiver: PointerInputScope) {
        receiver.awaitEachGesture {
            // Maps the pointer's vertical position to an item index, cancels the pending scroll and starts a new one.
            fun scrollToPointer(pointerScope: AwaitPointerEventScope, job: Job?, pointerY: Float): Job {
                // Clamping to at least 1 keeps the division defined before the area has a measured
                // height.
                val height = pointerScope.size.height.coerceAtLeast(1)
                val fraction = pointerY / height
                // Example: with 101 items on a 1000px-tall area, y = 250 gives fraction 0.25, and
                // 0.25 × 100 rounds to index 25; positions above or below the area clamp to 0 or
                // 100.
                val index = (fraction * (itemCount - 1)).roundToInt().coerceIn(0, itemCount - 1)
                targetIndex.intValue = index
                job?.cancel()
                return scope.launch {
                    gridState.scrollToItem(index)
                }
            }

            var job: Job? = null
            val change = awaitFirstDown()
            dragging.value = true
            job = scrollToPointer(this, job, change.position.y)
            // Consuming the down and each later move keeps other handlers on this area from also
            // reacting to the drag.
            change.consume()
            while (true) {
                val event = awaitPointerEvent()
                val current = event.changes.firstOrNull { it.id == change.id }
                // Only the pointer that started the gesture is tracked; its release, or its
                // absence from an event, ends the gesture.
                if (current == null || !current.pressed) {
                    dragging.value = false
                    return@awaitEachGesture
                }
                job = scrollToPointer(this, job, current.position.y)
                current.consume()
            }
        }
    }
}
