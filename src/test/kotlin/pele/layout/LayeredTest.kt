/*
 * Checks the layered layout through a rendered flowchart, reading node boxes and edge endpoints
 * back out of the SVG with regular expressions. It asserts that the chained nodes advance left to
 * right and that no two node boxes overlap. It also asserts that each edge starts on its source
 * box's border and ends on its target box's border.
 */
package pele.layout

import kotlin.math.abs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pele.render

class LayeredTest {
    /**
     * Holds a centre point plus full width and height. The node transform supplies the centre and
     * the rect supplies the size.
     */
    private class Box(val x: Double, val y: Double, val w: Double, val h: Double) {
        /**
         * Two boxes overlap when, on both axes, the centre distance is under half their summed
         * sizes. Doubling the distance avoids halving the sizes.
         */
        fun overlaps(o: Box) = abs(x - o.x) * 2 < w + o.w && abs(y - o.y) * 2 < h + o.h
        /**
         * A point is on the border when it is within 1 of a vertical side and inside the height
         * plus 1, or within 1 of a horizontal side and inside the width plus 1. For example, a 100
         * by 40 box at 0,0 accepts 50,10 but not 30,10.
         */
        fun onBorder(px: Double, py: Double) =
            (abs(abs(px - x) - w / 2) < 1 && abs(py - y) <= h / 2 + 1) || (abs(abs(py - y) - h / 2) < 1 && abs(px - x) <= w / 2 + 1)
    }

    /**
     * Captures the id, the translate x and y, then the rect width and height.
     */
    private val node = Regex("""data-id="(\w+)" transform="translate\(([-\d.]+),([-\d.]+)\)"><rect x="[-\d.]+" y="[-\d.]+" width="([\d.]+)" height="([\d.]+)"""")
    /**
     * Captures the source and target ids from the edge data-id, the path's first point and its
     * last number pair, plus the start of a marker path if one follows.
     */
    private val edge = Regex("""<g class="pele-edge" data-id="L_(\w+)_(\w+)_0"><path d="M([-\d.]+),([-\d.]+)[^"]*?([-\d.]+),([-\d.]+)"/>(?:<path class="pele-marker" d="M([-\d.]+),([-\d.]+))?""")

    @Test
    fun `a flowchart lays out ranks in order, without overlaps, with edges from border to border`() {
        val svg = render(
            "flowchart LR\n  A[Start] --> B[Step one] --> C[Step two] --> D[End]\n  A -->|skip ahead| D\n" +
                "  subgraph S [Group]\n    B\n    C\n  end\n  B --> E[Side]\n",
        ).svg
        val boxes = node.findAll(svg).associate { m ->
            val (id, x, y, w, h) = m.destructured
            id to Box(x.toDouble(), y.toDouble(), w.toDouble(), h.toDouble())
        }
        assertEquals(setOf("A", "B", "C", "D", "E"), boxes.keys)
        val xs = listOf("A", "B", "C", "D").map { boxes.getValue(it).x }
        assertEquals(xs.sorted(), xs)
        // Forms every ordered pair of distinct boxes and requires that none of them overlap.
        for ((a, b) in boxes.values.toList().let { l -> l.flatMap { p -> l.filter { it !== p }.map { p to it } } }) assertFalse(a.overlaps(b))
        val edges = edge.findAll(svg).toList()
        // Five edges: three along the chain, the skip edge from A to D, and B to E.
        assertEquals(5, edges.size)
        for (m in edges) {
            val g = m.groupValues
            assertTrue(boxes.getValue(g[1]).onBorder(g[3].toDouble(), g[4].toDouble()), "start of ${g[0]}")
            // When a marker follows, its start point is used as the edge's end instead of the
            // path's last point.
            val (ex, ey) = if (g[7].isNotEmpty()) g[7] to g[8] else g[5] to g[6]
            assertTrue(boxes.getValue(g[2]).onBorder(ex.toDouble(), ey.toDouble()), "end of ${g[0]}")
        }
        assertTrue(svg.contains("skip ahead"))
    }
}
