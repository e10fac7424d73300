@file:JvmName("LayoutKt")

package pele.diagrams.c4

import java.util.IdentityHashMap
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import pele.js.JsRegExp
import pele.js.jsReplace
import pele.js.jsSplit
import pele.js.jsTrim
import pele.text.Label
import pele.text.TextMeasurer
import pele.text.layoutLabel

// Drawn form of a shape: explicit shape or sprite first, then tags, then the kind's suffix.
private fun formOf(n: C4Shape): String {
    // A mapped shape name wins over a sprite, and both win over tags.
    val f = FORMS[n.shape?.lowercase()] ?: FORMS[n.sprite?.lowercase()]
    if (!f.isNullOrEmpty()) return f
    val tags = n.tags ?: ""
    // The first comma-separated tag with a known form wins; unknown tags are skipped.
    if (tags.isNotEmpty()) for (t in jsSplit(tags, ",")) {
        val hit = FORMS[jsTrim(t).lowercase()]
        if (!hit.isNullOrEmpty()) return hit
    }
    val k = n.kind
    return when {
        k.endsWith("person") -> "person"
        k.endsWith("_db") -> "cyl"
        k.endsWith("_queue") -> "h-cyl"
        else -> "rect"
    }
}

private fun measure(n: C4Shape, m: TextMeasurer, lh: Double, small: Double, width: Double = SHAPE_W): Node {
    val form = formOf(n)
    val capW = if (form == "h-cyl") 36.0 else 0.0 // h-cyl end panels sit outside the text area
    val capH = when (form) { "cyl" -> 24.0; "person" -> 26.0; else -> 0.0 }
    // Text wraps inside the width minus side padding and any h-cyl end panels.
    val tw = width - 2 * PAD_X - capW
    val techn = n.techn
    val labels = listOf(
        layoutLabel("«" + jsReplace(n.kind, RE_UNDERSCORES, " ") + "»", false, m, small - 1, tw),
        layoutLabel(n.label, false, m, lh, tw, 1),
        layoutLabel(if (!techn.isNullOrEmpty()) "[$techn]" else null, false, m, small, tw),
        layoutLabel(n.descr, false, m, small, tw)
    )
    // Width grows past `width` to fit the widest line plus padding.
    var w = 0.0; var textH = if (labels[3].height > 0) 4.0 else 0.0
    for (l in labels) { if (l.width > w) w = l.width; textH += l.height }
    // For example, a 250-wide line in a 216 box gives 250 + 28 = 278.
    w = max(width, w + PAD_X * 2 + capW)
    val h = max(SHAPE_MIN_H, textH + PAD_Y * 2 + capH)
    return Node(n, form, labels, textH, 0.0, 0.0, w, h)
}

/** Grid a list at one top-left; returns (width, height) of the occupied area. */
private fun rows(boxes: List<Box>, perRow: Double, gapX: Double, gapY: Double, stretch: Boolean): Pair<Double, Double> {
    var width = 0.0; var y = 0.0; var s = 0.0
    while (s < boxes.size) {
        // perRow is a Double count, so the last row takes whatever remains.
        val to = min(boxes.size.toDouble(), s + perRow)
        var x = 0.0; var band = 0.0
        for (j in s.toInt() until to.toInt()) if (boxes[j].h > band) band = boxes[j].h
        for (j in s.toInt() until to.toInt()) {
            val b = boxes[j]; b.x = x; b.y = y
            if (stretch) b.h = band // every box in the row takes the row's height so siblings align
            x += b.w + gapX
        }
        width = max(width, x - gapX); y += band + gapY; s += perRow
    }
    // The trailing gap below the last row is dropped; an empty list occupies zero height.
    return Pair(width, if (boxes.size > 0) y - gapY else 0.0)
}

/**
 * Grid-place nodes and boundaries into boxes: head text across the top, nodes in
 * the middle, nested boundaries below them, leaves sized before containers.
 * [room] wraps long text and narrows boxes on cramped diagrams. Natural size
 * when [room] is null.
 */
internal fun layoutC4(db: C4Db, measurer: TextMeasurer, size: Double, small: Double, room: Double?, gap: Double): Layout {
    val pad = if (room == null) GROUP_PAD else 12.0 // tight frames on narrow layouts

    val groups = LinkedHashMap<C4Boundary, Group>()
    for (boundary in db.boundaries) {
        // Boundary head text wraps to the room left after fixed insets, never below 80.
        val labelRoom = if (room == null) 4000.0 else max(80.0, room - 32.0 - 112.0)
        val heads = ArrayList<Label>()
        if (boundary.parent != null) { // the root scope carries no head text
            heads.add(layoutLabel(boundary.label, false, measurer, size, labelRoom, 1))
            val type = boundary.type
            heads.add(layoutLabel(if (!type.isNullOrEmpty()) "[$type]" else null, false, measurer, small, labelRoom))
            heads.add(layoutLabel(boundary.descr, false, measurer, small, labelRoom))
        }
        var hh = 0.0; var hw = 0.0
        for (h in heads) { hh += h.height; if (h.width > hw) hw = h.width }
        // A boundary with no head text only reserves the frame padding at its top.
        val head = if (hh > 0) hh + HEAD_TOP + 6 + 20.0 else pad
        groups[boundary] = Group(boundary, ArrayList(), ArrayList(), heads, head, hw, HEAD_LEFT, 0.0, 0.0, 0.0, 0.0, "rect")
    }
    val root = groups[db.boundaries[0]]!!
    // Kids are added in db order, which keeps sibling order stable.
    for (g in groups.values) if (g.boundary.parent != null) groups[g.boundary.parent]?.kids?.add(g)

    val order = arrayListOf(root) // every boundary after its parent
    val depths = LinkedHashMap<C4Boundary, Double>()
    depths[root.boundary] = 0.0
    var oi = 0
    while (oi < order.size) {
        // Breadth-first walk, so each depth is its parent's depth plus one.
        for (kid in order[oi].kids) { depths[kid.boundary] = depths[order[oi].boundary]!! + 1; order.add(kid) }
        oi++
    }

    for (e in db.shapes) { // measure: each node wraps to fit its nesting depth
        val p = e.parent
        val depth = if (p != null) depths[p] ?: 0.0 else 0.0
        // Each nesting level eats a pad on both sides; for example, room 500 at depth 2 with pad
        // 12 gives min(216, 500 - 48 - 32) = 216.
        val nodeWidth = if (room == null) SHAPE_W else max(100.0, min(SHAPE_W, room - 2 * depth * pad - 2 * HEAD_LEFT))
        // Shapes without a parent are measured by nothing and appear in no box.
        if (p != null) groups[p]?.nodes?.add(measure(e, measurer, size, small, nodeWidth))
    }
    val nodeCols = max(1.0, db.shapeInRow)
    val boundCols = max(1.0, db.boundaryInRow)

    val gapBetween = IdentityHashMap<Group, Double>() // per group: offset of its nested boundaries below its content top
    // Walks the breadth-first order backwards so every kid's size is known before its parent is
    // gridded.
    for (i in order.size - 1 downTo 0) { // pass 1: leaves before containers
        val g = order[i]
        val g1 = if (room == null) GAP_X else gap
        val rowsNodes = layoutC4Count(room, pad, g.nodes, nodeCols, g1)
        val s1 = rows(g.nodes, rowsNodes, g1, GAP_Y, true)
        val nodesW = s1.first; val nodesH = s1.second
        val g2 = 48.0
        val rowsKids = layoutC4Count(room, pad, g.kids, boundCols, g2)
        val s2 = rows(g.kids, rowsKids, g2, GROUP_GAP, false)
        val kidsW = s2.first; val kidsH = s2.second
        val between = if (nodesH > 0 && kidsH > 0) GROUP_GAP else 0.0
        val p = if (g === root) 0.0 else pad
        gapBetween[g] = nodesH + between
        // The root carries no padding and no head space.
        g.w = max(nodesW, max(kidsW, g.headW + 2 * HEAD_LEFT - 2 * p)) + 2 * p
        g.h = (if (p != 0.0) g.head else p) + nodesH + between + kidsH + p
    }

    val boxes = IdentityHashMap<C4Element, Box>()
    for (g in order) { // pass 2: place children of already-placed parents
        val x0 = g.x + if (g === root) 0.0 else pad
        val y0 = g.y + if (g === root) 0.0 else g.head
        for (e in g.nodes) { e.x += x0; e.y += y0; boxes[e.shape] = e }
        // Nested boundaries sit below the parent's nodes, offset by the stored node height plus
        // gap.
        for (c in g.kids) { c.x += x0; c.y += y0 + gapBetween[g]!! }
        if (g !== root) boxes[g.boundary] = g
    }
    return Layout(order, boxes)
}

private fun layoutC4Count(width: Double?, pad: Double, boxes: List<Box>, limit: Double, gap: Double): Double {
    if (width == null) return limit
    var widest = 1.0
    for (b in boxes) widest = max(widest, b.w)
    // Column count that fits the widest box; for example, width 600, gap 120, pad 28: floor((600 +
    // 120 - 56) / (216 + 120)) = 1.
    return max(1.0, min(limit, floor((width + gap - 2 * pad) / (widest + gap))))
}

// ───────────────────────────── shared primitives ─────────────────────────────

private const val SHAPE_W = 216.0
private const val SHAPE_MIN_H = 64.0
private const val PAD_X = 14.0
private const val PAD_Y = 12.0
private const val GAP_X = 120.0
private const val GAP_Y = 88.0
internal const val GROUP_PAD = 28.0            // boundary margin around its contents
private const val GROUP_GAP = 48.0             // spacing between sibling boundaries

internal const val HEAD_LEFT = 16.0            // boundary head text inset
internal const val HEAD_TOP = 10.0             // boundary head gap below its top edge

// ───────────────────────────── internals ─────────────────────────────

/** Shape, sprite and tag names mapped to the drawn form. */
private val FORMS = mapOf(
    "person" to "person", "box" to "rect", "rounded" to "rect", "component" to "rect",
    "cylinder" to "cyl", "database" to "cyl", "db" to "cyl",
    "queue" to "h-cyl", "pipe" to "h-cyl")

private val RE_UNDERSCORES = JsRegExp("_", "g")
