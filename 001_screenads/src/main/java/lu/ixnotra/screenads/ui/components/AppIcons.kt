/*
 * Defines a fixed set of line icons as ImageVectors that are built once, when the object is first
 * accessed. Each one parses SVG path data with PathParser into a single path on a 24×24 viewport
 * sized 24dp. The path is drawn with a black solid stroke, round caps and joins, and a width
 * chosen per icon.
 */
package lu.ixnotra.screenads.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** Hand-built line glyphs, 24dp / 24 viewport, stroke 1.6–2.5, round caps. */
object AppIcons {
    // Builds a stroked glyph from SVG path data.
    private fun stroke(d: String, width: Float): ImageVector =
        ImageVector.Builder(
            defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f,
        ).addPath(
            pathData = PathParser().parsePathString(d).toNodes(),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = width,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()

    /**
     * Example: M15 6 starts at (15,6), l-6 6 moves relatively to (9,12), and 6 6 continues to
     * (15,18), giving a left-pointing chevron.
     */
    val Back = stroke("M15 6l-6 6 6 6", 1.8f)
    val Forward = stroke("M9 6l6 6-6 6", 1.8f)
    val Arrow = stroke("M5 12h14M13 6l6 6-6 6", 2.2f)
    val Close = stroke("M6 6l12 12M18 6L6 18", 2f)
    val Plus = stroke("M12 5v14M5 12h14", 1.6f)
    /**
     * The final h.01 is a near-zero segment that the round caps render as a dot at (12,19.5).
     */
    val Wifi = stroke("M5 12.5a10 10 0 0 1 14 0M8.5 16a5 5 0 0 1 7 0M12 19.5h.01", 2f)
    val WifiOff = stroke(
        "M2 2l20 20M8.5 16.5a5 5 0 0 1 7 0M5 12.6a10 10 0 0 1 5.2-2.8M19 12.6a10 10 0 0 0-2.3-1.6M12 20h.01",
        1.6f,
    )
    val Scan = stroke("M4 8V5a1 1 0 0 1 1-1h3M16 4h3a1 1 0 0 1 1 1v3M20 16v3a1 1 0 0 1-1 1h-3M8 20H5a1 1 0 0 1-1-1v-3M4 12h16", 1.7f)
    /**
     * Two a8.5 arcs go from (12,3.5) down to (12,20.5) and back to close a circle, and v17 splits
     * it down the middle.
     */
    val Theme = stroke("M12 3.5a8.5 8.5 0 1 0 0 17a8.5 8.5 0 1 0 0-17zM12 3.5v17", 1.7f)
    val Eye = stroke("M2 12s3.5-7 10-7 10 7 10 7-3.5 7-10 7-10-7-10-7zM12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6z", 1.7f)
    val Check = stroke("M5 12l5 5L20 7", 2.5f)
    val Spark = stroke("M12 3v18M3 12h18M5.6 5.6l12.8 12.8M18.4 5.6L5.6 18.4", 2f)
    val Settings = stroke("M4 7h10M18 7h2M4 17h4M12 17h8M16 4v6M10 14v6", 1.7f)
    val Trash = stroke("M5 7h14M10 7V5h4v2M7 7l1 13h8l1-13", 1.7f)
    val Camera = stroke("M4 8h3l2-3h6l2 3h3v11H4zM12 10.5a3.5 3.5 0 1 0 0 7a3.5 3.5 0 1 0 0-7z", 1.7f)
    val Image = stroke("M4 5h16v14H4zM4 16l5-5 4 4 3-3 4 4M15.5 8.5h.01", 1.7f)
    val Clock = stroke("M12 3.5a8.5 8.5 0 1 0 0 17a8.5 8.5 0 1 0 0-17zM12 7.5V12l3 2", 1.7f)
    val Send = stroke("M4 12l16-8-6 16-2.5-6.5z", 1.7f)
    val Refresh = stroke("M20 11a8 8 0 1 0-2.3 5.7M20 5v6h-6", 1.8f)
    val Pin = stroke("M12 4v16M5 12h14", 1.8f)
}
