/*
 * Draws a three-by-three grid of nodes and turns one drag across it into a string of node indices
 * passed to onPatternComplete. Drag callbacks update the selected and pointer state, and the
 * Canvas redraws from that state. Node positions are computed from the same fractions in two
 * places: the Canvas uses them for drawing and nodeCenters uses them for hit testing, so the two
 * must change together.
 */
package com.zalbenex.zalbenex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zalbenex.zalbenex.ui.theme.AppPalette
import kotlin.math.hypot

@Composable
fun PatternLockPad(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onPatternComplete: (String) -> Unit,
) {
    // This stays zero until the first layout pass, and while it is zero nearestNode returns null,
    // so early touches select nothing.
    var boxSize by remember { mutableStateOf(IntSize.Zero) }
    // Holds node indices 0 to 8 in row-major order (row times three plus column). For example, the
    // top row left to right followed by the centre gives [0, 1, 2, 4] and is reported as "0124".
    var selected by remember { mutableStateOf(listOf<Int>()) }
    var pointer by remember { mutableStateOf<Offset?>(null) }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(250.dp)
            .background(AppPalette.softGray, RoundedCornerShape(22.dp))
            .onSizeChanged { boxSize = it }
            .pointerInput(enabled, boxSize) {
                // Keying pointerInput on enabled and boxSize restarts this block whenever either
                // changes. When the pad is disabled, no detector is installed and drags are
                // ignored.
                if (!enabled) return@pointerInput
                // A new drag clears the previous pattern. Ending a drag reports the pattern only
                // if at least one node was hit, while a cancel discards it without reporting.
                // Every index is a single digit, so the indices are joined with no separator.
                detectDragGestures(
                    onDragStart = { position ->
                        selected = emptyList()
                        pointer = position
                        nearestNode(boxSize, position)?.let { selected = listOf(it) }
                    },
                    onDragEnd = {
                        pointer = null
                        if (selected.isNotEmpty()) onPatternComplete(selected.joinToString(""))
                    },
                    onDragCancel = {
                        pointer = null
                        selected = emptyList()
                    },
                    onDrag = { change, _ ->
                        pointer = change.position
                        nearestNode(boxSize, change.position)?.let { node ->
                            if (!selected.contains(node)) selected = selected + node
                        }
                    },
                )
            },
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            val nodeXs = listOf(0.2f, 0.5f, 0.8f).map { size.width * it }
            val nodeYs = listOf(0.2f, 0.5f, 0.8f).map { size.height * it }
            val nodes = nodeYs.flatMap { y -> nodeXs.map { x -> Offset(x, y) } }

            // Connects each pair of consecutively selected nodes in the order they were hit.
            selected.zipWithNext().forEach { (from, to) ->
                drawLine(
                    color = AppPalette.accent,
                    start = nodes[from],
                    end = nodes[to],
                    strokeWidth = 8f,
                    cap = StrokeCap.Round,
                )
            }

            pointer?.let { live ->
                if (selected.isNotEmpty()) {
                    // A faded line follows the finger from the last selected node while the drag
                    // is live.
                    drawLine(
                        color = AppPalette.accent.copy(alpha = 0.45f),
                        start = nodes[selected.last()],
                        end = live,
                        strokeWidth = 8f,
                        cap = StrokeCap.Round,
                    )
                }
            }

            nodes.forEachIndexed { index, node ->
                val active = index in selected
                // An outer disc with a surface-coloured dot drawn over it gives a ring, and
                // selected nodes are drawn larger.
                drawCircle(
                    color = if (active) AppPalette.accent else AppPalette.secondaryText.copy(alpha = 0.28f),
                    radius = if (active) 18f else 14f,
                    center = node,
                )
                drawCircle(
                    color = AppPalette.surface,
                    radius = if (active) 8f else 6f,
                    center = node,
                )
            }
        }
    }
}

private fun nodeCenters(boxSize: IntSize): List<Offset> {
    if (boxSize.width == 0 || boxSize.height == 0) return emptyList()
    val nodeXs = listOf(0.2f, 0.5f, 0.8f).map { boxSize.width * it }
    val nodeYs = listOf(0.2f, 0.5f, 0.8f).map { boxSize.height * it }
    return nodeYs.flatMap { y -> nodeXs.map { x -> Offset(x, y) } }
}

/**
 * Straight-line distance in pixels.
 */
private fun distance(a: Offset, b: Offset): Double = hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble())

private fun nearestNode(boxSize: IntSize, position: Offset): Int? {
    val nodes = nodeCenters(boxSize)
    if (nodes.isEmpty()) return null
    // Touches farther than this from the closest node select nothing
    val threshold = minOf(boxSize.width, boxSize.height) * 0.12f
    // minBy cannot fail here because the empty case has already returned.
    val nearest = nodes.indices.minBy { index -> distance(nodes[index], position) }
    // In a 1000 by 250 box the threshold is 250 × 0.12 = 30. A touch at (520, 140) is 25 from node
    // 4 at (500, 125), so it selects 4. A touch at (350, 125) is 150 from both nodes 3 and 4, so
    // it selects nothing.
    return nearest.takeIf { distance(nodes[it], position) <= threshold }
}
