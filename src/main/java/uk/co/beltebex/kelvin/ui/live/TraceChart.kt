/*
 * Draws live samples as two line series on a shared vertical scale, over a fixed grid. TraceChart
 * drops samples with no readings and shows a placeholder until two remain. It then derives one
 * padded window from every reading of both channels and passes it to drawSeries once per channel.
 * drawSeries spaces samples evenly by index rather than by timestamp, and breaks its line wherever
 * a reading is null.
 */
package uk.co.beltebex.kelvin.ui.live

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import uk.co.beltebex.kelvin.ui.theme.ChannelA
import uk.co.beltebex.kelvin.ui.theme.ChannelB
import kotlin.math.abs
import kotlin.math.max

/**
 * A deliberately small trace renderer for live temperatures. It normalises only across the
 * points it is given.
 */
@Composable fun TraceChart(points: List<Trace>, modifier: Modifier = Modifier) {
    // A sample with only one reading is kept, so either series can have gaps.
    val numeric = points.filter { it.a != null || it.b != null }
    if (numeric.size < 2) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text(
                "Waiting for samples",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        return
    }
    val values = numeric.flatMap { listOfNotNull(it.a, it.b) }
    val min = values.min()
    // Keep the visible scale legible when both channels have settled close together.
    val range = max(values.max() - min, 2.0)
    // With range 2.0, padding is 0.24, so low is 19.76 and high is 22.24.
    val padding = range * 0.12
    val low = min - padding
    val high = min + range + padding
    val gridColour = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.18f)

    Canvas(modifier.fillMaxSize()) {
        drawGrid(gridColour)
        drawSeries(numeric, { it.a }, low, high, ChannelA)
        drawSeries(numeric, { it.b }, low, high, ChannelB)
    }
}

private fun DrawScope.drawGrid(colour: Color) {
    val horizontalLines = 5
    repeat(horizontalLines) { index ->
        val y = size.height * index / (horizontalLines - 1)
        drawLine(colour, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
    }
}

private fun DrawScope.drawSeries(
    points: List<Trace>,
    select: (Trace) -> Double?,
    min: Double,
    max: Double,
    colour: Color,
) {
    // The negated test also returns when the span is NaN, so the division below never sees a zero
    // span.
    if (!(abs(max - min) > 1e-9)) return
    // The coercion keeps a one-point list from dividing by zero.
    val stepX = size.width / (points.size - 1).coerceAtLeast(1)
    val path = Path()
    var drawing = false
    points.forEachIndexed { index, point ->
        val value = select(point)
        if (value == null) {
            // The next reading then starts a new subpath with moveTo, leaving a gap.
            drawing = false
            return@forEachIndexed
        }
        val x = index * stepX
        // Canvas y grows downward, so low maps to the bottom edge and high to the top.
        val y = (size.height - ((value - min) / (max - min) * size.height).toFloat())
        if (drawing) path.lineTo(x, y) else {
            path.moveTo(x, y)
            drawing = true
        }
    }
    drawPath(path, colour, style = Stroke(width = 3f))
}
