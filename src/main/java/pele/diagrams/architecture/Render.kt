/*
 * Lays out an architecture model on a grid of rows and columns and emits one SVG document for it.
 * draw measures node, edge and group labels, ranks the grid cells actually used into compact
 * tracks, and grows those tracks to fit labels and group insets. Group insets are resolved
 * child-first. Pixel coordinates then feed the edge loop, where each wire goes through route,
 * simplify and pathData. That loop also widens the drawing bounds and records vertical runs, which
 * the cluster pass later uses to slide group titles sideways. Layers are emitted as clusters,
 * edges, edge labels, then nodes, so later layers paint over earlier ones.
 */
package pele.diagrams.architecture

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.tighten
import pele.diagrams.common.titleRoom
import pele.js.jsHypot
import pele.js.jsRound
import pele.js.jsSlice
import pele.js.jsStr
import pele.js.jsTrimEnd
import pele.js.charCodeAt
import pele.svg.edgeLabelSvg
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.marker
import pele.svg.markerTrim
import pele.svg.num
import pele.svg.svgDocument
import pele.text.Label
import pele.text.Span
import pele.text.TextMeasurer
import pele.text.defaultMeasurer
import pele.text.layoutLabel

/**
 * Distance a wire leaves a port along its normal before turning; also the margin for detours and
 * lanes in route.
 */
private const val STUB = 12.0
/**
 * Upper bound on the corner radius used in pathData.
 */
private const val CORNER = 6.0
/**
 * Padding around edge labels, the gap between a node's icon and its label, and the margin added to
 * route bounds.
 */
private const val LABEL_GAP = 4.0
/**
 * Radius of a junction's dot; it is also the gap that keeps arrows off the dot's edge.
 */
private const val DOT = 3.0

/** Side index → unit vector: 0=L 1=R 2=T 3=B. */
private val DX = doubleArrayOf(-1.0, 1.0, 0.0, 0.0)
/**
 * DX and DY are read together at the same index in port, giving a port's outward normal.
 */
private val DY = doubleArrayOf(0.0, 0.0, -1.0, 1.0)

// ── tiny helpers ────────────────────────────────────────────────────────────

/** An `architecture` settings number, clamped to `[min, max]`; the fallback is used as is. */
private fun setting(config: Map<String, Any?>, key: String, fallback: Double, min: Double, max: Double): Double {
    // Only a finite Double is accepted, so an Int, a string or NaN falls back. For example,
    // fontSize 200 with max 128 gives 128.
    val value = (config["architecture"] as? Map<*, *>)?.get(key)
    return if (value is Double && value.isFinite()) minOf(max, maxOf(min, value)) else fallback
}

/** Map every distinct value to its sorted rank, so unused tracks collapse. */
private fun rank(values: MutableList<Int>): MutableMap<Int, Int> {
    // Sorts the caller's list in place, then numbers distinct values in ascending order. For
    // example, [5, 2, 5, 9] gives {2:0, 5:1, 9:2}. An empty list gives an empty map.
    val t = linkedMapOf<Int, Int>()
    values.sort()
    for (v in values) if (!t.containsKey(v)) t[v] = t.size
    return t
}

/**
 * A non-null result from the icons callback wins, and builtinIcon is used otherwise. The body is
 * inserted unescaped into a 24-unit viewBox scaled to side.
 */
private fun iconSlot(name: String, x: Double, y: Double, side: Double, icons: ((String) -> String?)?): String {
    val body = icons?.invoke(name) ?: builtinIcon(name)
    return "<svg class=\"pele-icon\" data-icon=\"${escText(name)}\" x=\"${num(x)}\" y=\"${num(y)}\" width=\"${num(side)}\" height=\"${num(side)}\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"2\" stroke-linecap=\"round\" stroke-linejoin=\"round\">$body</svg>"
}

/**
 * Cuts a label down to maxLines lines, each at most maxWidth wide, marking cut lines with an
 * ellipsis. Spans are copied before their text and width change.
 */
private fun fit(label: Label, maxWidth: Double, maxLines: Int, measurer: TextMeasurer): Label {
    var clipped = false
    // With lines dropped, the last kept line is forced through truncation so it shows the ellipsis
    // even if it already fits.
    if (label.lines.size > maxLines) { clipped = true }
    if (!clipped && label.width <= maxWidth) return label
    val ellipsis = measurer.width("…", label.size, 0)
    val lines = ArrayList<MutableList<Span>>()
    val widths = ArrayList<Double>()
    var widest = 0.0
    for (i in 0 until minOf(maxLines, label.lines.size)) {
        val line = ArrayList(label.lines[i].map { it.copy() })
        var w = label.widths[i]
        // Lines that fit and are not that forced last line are kept unchanged.
        if (!(w > maxWidth || (clipped && i == maxLines - 1))) { lines.add(line); widths.add(w); widest = maxOf(widest, w); continue }
        // Peels spans off the end of the line until the remainder plus an ellipsis fits.
        while (true) {
            val last = line.lastOrNull()
            if (last == null) {
                // Nothing left on the line: just the ellipsis.
                line.add(Span("…", 0, width = ellipsis))
                w = ellipsis
                break
            }
            val without = w - last.width
            // Icon spans are never split, only dropped. The strict < leaves room for a prefix of
            // text.
            if (last.icon == null && without + ellipsis < maxWidth) {
                // Largest prefix of this span whose width + "…" still fits.
                var low = 0
                var high = last.text.length
                while (low < high) {
                    val mid = (low + high + 1) shr 1
                    if (without + measurer.width(last.text.jsSlice(0, mid), label.size, last.style) + ellipsis <= maxWidth) low = mid else high = mid - 1
                }
                // A cut right after a high surrogate would split a character, so one more code
                // unit is dropped.
                val code = if (low > 0) last.text.charCodeAt(low - 1) else 0
                if (code in 0xD800..0xDBFF) low--  // keep a surrogate pair whole
                last.text = last.text.jsSlice(0, low).jsTrimEnd() + "…"
                last.width = measurer.width(last.text, label.size, last.style)
                w = without + last.width
                break
            }
            // An icon span, or one where even a bare ellipsis does not fit, is removed and the
            // loop retries on the shorter line.
            line.removeAt(line.lastIndex)  // drop the tail span whole
            w = without
        }
        lines.add(line)
        widths.add(w)
        widest = maxOf(widest, w)
    }
    // Height is recomputed from the kept line count.
    return label.copy(lines = lines, widths = widths, width = widest, height = lines.size * label.lineHeight)
}

// ── routing ─────────────────────────────────────────────────────────────────

/**
 * Route an orthogonal polyline between two ports, returned as flat x,y pairs.
 */
private fun route(s: Port, e: Port): MutableList<Double> {
    // The first four components are the port position and its outward unit normal. The box edges
    // are read as x0..x1 and y0..y1.
    val (sx, sy, sdx, sdy) = s
    val (ex, ey, edx, edy) = e

    // Stubs: STUB px out from each port along its normal.
    val s1x = sx + sdx * STUB
    val s1y = sy + sdy * STUB
    val e1x = ex + edx * STUB
    val e1y = ey + edy * STUB

    // (a) Perpendicular sides – corner or dogleg.
    if (sdx * edx + sdy * edy == 0.0) {
        // Corner: when the corner point lies ahead of both ports.
        val cx = if (sdx != 0.0) ex else sx
        val cy = if (sdx != 0.0) sy else ey
        if ((cx - sx) * sdx + (cy - sy) * sdy > 0.0 && (cx - ex) * edx + (cy - ey) * edy > 0.0) {
            return mutableListOf(sx, sy, cx, cy, ex, ey)
        }
        // Otherwise a dogleg through both stubs.
        return if (sdx != 0.0) mutableListOf(sx, sy, s1x, s1y, s1x, e1y, e1x, e1y, ex, ey)
        else mutableListOf(sx, sy, s1x, s1y, e1x, s1y, e1x, e1y, ex, ey)
    }

    val sideways = sdx != 0.0
    // The sign of the offset tells which side the target lies on, across the source's travel axis.
    val offset = if (sideways) ey - sy else ex - sx  // signed: target's cross-axis offset from source

    // (b) Opposite directions, facing each other: straight, or a jog between the two boxes.
    if (sdx == -edx && sdy == -edy) {
        // A positive value means the target lies in front of the source.
        val along = (ex - sx) * sdx + (ey - sy) * sdy
        if (along > 0.0) {
            // An offset under half a pixel counts as aligned.
            if (abs(offset) < 0.5) {
                // Already on a line: go straight.
                return mutableListOf(sx, sy, ex, ey)
            }
            if (sideways) {
                // The jog runs midway between the facing box edges, for example source x1=100 and
                // target x0=140 give mx=120. If the boxes overlap on that axis, it uses the
                // midpoint of the ports instead.
                val lo = if (sdx > 0.0) s.x1 else e.x1
                val hi = if (sdx > 0.0) e.x0 else s.x0
                val mx = if (lo < hi) (lo + hi) / 2 else (sx + ex) / 2
                return mutableListOf(sx, sy, mx, sy, mx, ey, ex, ey)
            }
            val lo = if (sdy > 0.0) s.y1 else e.y1
            val hi = if (sdy > 0.0) e.y0 else s.y0
            val my = if (lo < hi) (lo + hi) / 2 else (sy + ey) / 2
            return mutableListOf(sx, sy, sx, my, ex, my, ex, ey)
        }
        // Turned away from each other: fall through to a lane detour.
    } else if (abs(offset) >= 1.0) {
        // (c) Same direction, offset across: run past the farther port and come back.
        if (sideways) {
            val x = if (sdx > 0.0) maxOf(sx, ex) + STUB else minOf(sx, ex) - STUB
            return mutableListOf(sx, sy, x, sy, x, ey, ex, ey)
        }
        val y = if (sdy > 0.0) maxOf(sy, ey) + STUB else minOf(sy, ey) - STUB
        return mutableListOf(sx, sy, sx, y, ex, y, ex, ey)
    }

    // (d) Detour through both stubs via a lane clear of both boxes.
    if (sideways) {
        // The lane is the midpoint of a vertical clearance of at least STUB between the boxes,
        // above or below. Otherwise it runs STUB below the lower box.
        val lane = if (s.y1 + STUB <= e.y0) (s.y1 + e.y0) / 2
        else if (e.y1 + STUB <= s.y0) (e.y1 + s.y0) / 2
        else maxOf(s.y1, e.y1) + STUB
        return mutableListOf(sx, sy, s1x, sy, s1x, lane, e1x, lane, e1x, ey, ex, ey)
    }
    // Same lane choice as above, made on the x axis.
    val lane = if (s.x1 + STUB <= e.x0) (s.x1 + e.x0) / 2
    else if (e.x1 + STUB <= s.x0) (e.x1 + s.x0) / 2
    else maxOf(s.x1, e.x1) + STUB
    return mutableListOf(sx, sy, sx, s1y, lane, s1y, lane, e1y, ex, e1y, ex, ey)
}

/** Drop coincident and collinear points from a route into a new list. */
private fun simplify(p: List<Double>): MutableList<Double> {
    // Needs at least one point. Points within 0.01 on an axis count as equal.
    val out = mutableListOf(p[0], p[1])
    var i = 2
    while (i < p.size) {
        val x = p[i]; val y = p[i + 1]
        val n = out.size
        val col = abs(x - out[n - 2]) < 0.01
        val row = abs(y - out[n - 1]) < 0.01
        // A repeat of the current point.
        if (col && row) { i += 2; continue }
        // Two kept points are needed to know the current segment's axis. A point on that same line
        // moves the endpoint instead of adding a corner.
        if (n >= 4) {
            // Continuing the current segment in the same direction.
            if ((col && abs(out[n - 4] - out[n - 2]) < 0.01) ||
                (row && abs(out[n - 3] - out[n - 1]) < 0.01)) {
                out[n - 2] = x; out[n - 1] = y; i += 2; continue
            }
        }
        out.add(x); out.add(y)
        i += 2
    }
    return out
}

/** Pull point `at` toward point `toward` by `amount`, leaving at least 1px of the segment. */
private fun pathDataTrim(xs: DoubleArray, ys: DoubleArray, at: Int, toward: Int, amount: Double) {
    // The trim is clamped to len - 1, so at least 1px of the segment stays. For example, length 10
    // and amount 15 give 9. A zero-length segment or a zero amount leaves the point unchanged.
    val len = jsHypot(xs[toward] - xs[at], ys[toward] - ys[at])
    val t = minOf(amount, maxOf(0.0, len - 1))
    if (len > 0.0 && t > 0.0) {
        xs[at] += (xs[toward] - xs[at]) / len * t
        ys[at] += (ys[toward] - ys[at]) / len * t
    }
}

/** The SVG path for a polyline, its ends trimmed and its corners rounded by a radius ≤ CORNER. */
private fun pathData(p: List<Double>, startTrim: Double, endTrim: Double): String {
    // Expects at least two points; draw only calls this for routes with four or more numbers.
    val n = p.size / 2
    val xs = DoubleArray(n) { p[it * 2] }
    val ys = DoubleArray(n) { p[it * 2 + 1] }
    pathDataTrim(xs, ys, 0, 1, startTrim)
    pathDataTrim(xs, ys, n - 1, n - 2, endTrim)
    var d = "M${num(xs[0])},${num(ys[0])}"
    for (i in 1 until n - 1) {
        val dPrev = jsHypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1])
        val dNext = jsHypot(xs[i + 1] - xs[i], ys[i + 1] - ys[i])
        // The radius is capped at half of each neighbouring segment, so adjacent curves cannot
        // overlap. For example, segments of 8 and 30 give r = 4.
        val r = minOf(CORNER, dPrev / 2, dNext / 2)
        // Corners with a radius under 0.5 stay sharp.
        if (r < 0.5) {
            d += "L${num(xs[i])},${num(ys[i])}"
        } else {
            val ix = xs[i] - (xs[i] - xs[i - 1]) / dPrev * r
            val iy = ys[i] - (ys[i] - ys[i - 1]) / dPrev * r
            val ox = xs[i] + (xs[i + 1] - xs[i]) / dNext * r
            val oy = ys[i] + (ys[i + 1] - ys[i]) / dNext * r
            // A quadratic curve with its control point on the corner replaces the corner.
            d += "L${num(ix)},${num(iy)}Q${num(xs[i])},${num(ys[i])} ${num(ox)},${num(oy)}"
        }
    }
    return d + "L${num(xs[n - 1])},${num(ys[n - 1])}"
}

/** Build the SVG for an architecture IR. */
fun renderArchitecture(model: ArchitectureModel, config: Map<String, Any?>, options: RenderOptions): Rendered =
    tighten(options) { draw(model, config, options, it) }

private fun draw(model: ArchitectureModel, config: Map<String, Any?>, options: RenderOptions, tight: Boolean): Rendered {
    val iconSize = setting(config, "iconSize", 48.0, 8.0, 512.0)
    val size = setting(config, "fontSize", options.fontSize ?: 16.0, 4.0, 128.0)
    // When tight, group padding is capped at 12.
    val groupPad = minOf(setting(config, "padding", 20.0, 0.0, 256.0), if (tight) 12.0 else Double.POSITIVE_INFINITY)

    // Font size for edge labels.
    val small = jsRound(size * 0.875)

    // Fall back to the default measurer and padding.
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0
    val icons = options.icons
    val half = iconSize / 2

    val nodes = model.nodes.values.toList()
    val groups = model.groups.values.toList()
    val N = nodes.size
    val G = groups.size

    // ── place onto rows/columns ────────────────────────────────────────────
    val grid = placeOnGrid(nodes, groups, model.edges, model.layoutHints)
    val index = nodes.withIndex().associate { (i, n) -> n.id to i }

    // ── label measurement ──────────────────────────────────────────────────
    val labels = ArrayList<Label>(N)
    // Node labels wrap at max(icon, 64) when tight, else max(icon × 2.25, 96). For example, icon
    // 48 gives 108.
    for (i in 0 until N) labels.add(layoutLabel((nodes[i] as? ArchService)?.title, true, measurer, size, if (tight) maxOf(iconSize, 64.0) else maxOf(iconSize * 2.25, 96.0)))
    // Box width is rounded up to an even number and is never below the icon size. For example,
    // label 51 gives 52.
    val boxW = DoubleArray(N) { maxOf(iconSize, 2 * ceil(labels[it].width / 2)) }
    // A non-empty label adds a 4px gap below the icon.
    val boxH = DoubleArray(N) { iconSize + if (labels[it].height > 0) 4 + labels[it].height else 0.0 }

    // ── track sizing ───────────────────────────────────────────────────────
    // Rank the used columns/rows so the gaps vanish.
    val colValues = ArrayList<Int>(); val rowValues = ArrayList<Int>()
    for (i in 0 until N) { colValues.add(grid.col[i]); rowValues.add(grid.row[i]) }
    // Groups with a non-zero groupEmpty add their own origin cell, so that cell keeps a track.
    for (g in 0 until G) if (grid.groupEmpty[g] != 0) { colValues.add(grid.groupCol[g]); rowValues.add(grid.groupRow[g]) }
    val colOf = rank(colValues)
    val rowOf = rank(rowValues)
    val C = colOf.size
    val R = rowOf.size
    val colW = DoubleArray(C)
    val rowH = DoubleArray(R)

    // Fixed gaps when tight; icon-proportional otherwise.
    val gap = if (tight) maxOf(24.0, 24.0) else maxOf(40.0, jsRound(iconSize * 0.75))
    val gapX = DoubleArray(C) { gap }
    val gapY = DoubleArray(R) { gap }

    val nodeCol = IntArray(N)
    val nodeRow = IntArray(N)
    for (i in 0 until N) {
        val c = colOf[grid.col[i]] ?: 0
        nodeCol[i] = c
        val r = rowOf[grid.row[i]] ?: 0
        nodeRow[i] = r
        colW[c] = maxOf(colW[c], boxW[i])
        rowH[r] = maxOf(rowH[r], boxH[i])
    }
    for (g in 0 until G) if (grid.groupEmpty[g] != 0) {
        val c = colOf[grid.groupCol[g]] ?: 0
        val r = rowOf[grid.groupRow[g]] ?: 0
        // Such a group cell reserves the icon width and half the icon height.
        colW[c] = maxOf(colW[c], iconSize)
        rowH[r] = maxOf(rowH[r], half)
    }

    // Wire labels ride the routed polyline; size the gap tracks so they fit.
    val E = model.edges.size
    val edgeLabels = ArrayList<Label>(E)
    val ends = IntArray(E * 2)
    for (k in 0 until E) {
        val edge = model.edges[k]
        // An unknown endpoint id becomes -1, and that edge is skipped for sizing and drawing.
        val a = index[edge.lhsId] ?: -1
        ends[k * 2] = a
        val b = index[edge.rhsId] ?: -1
        ends[k * 2 + 1] = b
        val label = layoutLabel(edge.title, true, measurer, small, 160.0)
        edgeLabels.add(label)
        if (label.width == 0.0 || a < 0 || b < 0) continue
        // Across columns, the gap after the leftmost column widens to the label width + 28. In one
        // column, the column widens to fit the label; if the rows also differ, the gap below the
        // upper row widens to the label height + 24.
        if (nodeCol[a] != nodeCol[b]) { val c = minOf(nodeCol[a], nodeCol[b]); gapX[c] = maxOf(gapX[c], ceil(label.width) + 28) }
        else {
            colW[nodeCol[a]] = maxOf(colW[nodeCol[a]], 2 * ceil(label.width / 2) + 8)
            if (nodeRow[a] != nodeRow[b]) { val r = minOf(nodeRow[a], nodeRow[b]); gapY[r] = maxOf(gapY[r], ceil(label.height) + 24) }
        }
    }

    // ── groups: inflated tracks & clamped spans, with nesting ──────────────
    // Each group gets insets for its padding and title band, pushed out to the edge tracks and to its parent.
    val groupLabels = ArrayList<Label>(G)
    val c0 = IntArray(G); val c1 = IntArray(G); val r0 = IntArray(G); val r1 = IntArray(G)
    val insL = DoubleArray(G); val insR = DoubleArray(G); val insT = DoubleArray(G); val insB = DoubleArray(G)
    val headW = DoubleArray(G); val headH = DoubleArray(G)
    val colL = DoubleArray(C); val colR = DoubleArray(C); val rowT = DoubleArray(R); val rowB = DoubleArray(R)
    val badge = jsRound(size * 1.25)
    for (g in 0 until G) {
        c0[g] = colOf[grid.groupCol[g]] ?: 0
        // c1 and r1 are the ranked last column and last row that the group spans.
        c1[g] = colOf[grid.groupCol[g] + grid.groupCols[g] - 1] ?: 0
        r0[g] = rowOf[grid.groupRow[g]] ?: 0
        r1[g] = rowOf[grid.groupRow[g] + grid.groupRows[g] - 1] ?: 0
        // Group titles wrap at max(80, half the title room) when tight, else at 320.
        val label = layoutLabel(groups[g].title, true, measurer, size, if (tight) maxOf(80.0, titleRoom(options) / 2) else 320.0)
        groupLabels.add(label)
        val icon = if (!groups[g].icon.isNullOrEmpty()) badge else 0.0
        // The 6px between badge and text is added only when both are present.
        headW[g] = label.width + icon + if (label.width > 0 && icon > 0) 6.0 else 0.0
        headH[g] = maxOf(label.height, icon)
    }
    // Walk groups in reverse so each child's insets reach its parent before the parent is resolved.
    for (g in G - 1 downTo 0) {
        val left = groupPad + insL[g]
        var right = groupPad + insR[g]
        // With a header, the top inset is at least the header height + 12.
        val top = (if (headH[g] > 0) maxOf(groupPad, headH[g] + 12) else groupPad) + insT[g]
        val bottom = groupPad + insB[g]
        if (headW[g] > 0) {
            var inner = left + right
            // Sums the inner width across the spanned columns, including inter-column insets and
            // gaps. If header + 20 exceeds it, the right inset grows. For example, header 150 and
            // inner 100 add 70.
            for (c in c0[g]..c1[g]) inner += colW[c] + if (c < c1[g]) colR[c] + gapX[c] + colL[c + 1] else 0.0
            if (headW[g] + 20 > inner) right += ceil(headW[g] + 20 - inner)
        }
        insL[g] = left; insR[g] = right; insT[g] = top; insB[g] = bottom
        // Track insets hold the largest inset of any group whose edge sits on that track.
        colL[c0[g]] = maxOf(colL[c0[g]], left); colR[c1[g]] = maxOf(colR[c1[g]], right)
        rowT[r0[g]] = maxOf(rowT[r0[g]], top); rowB[r1[g]] = maxOf(rowB[r1[g]], bottom)
        val p = grid.groupParent[g]
        // A parent grows only on edges it shares with the child, so nested frames stay outside
        // their children.
        if (p >= 0) {
            if (c0[p] == c0[g]) insL[p] = maxOf(insL[p], left)
            if (c1[p] == c1[g]) insR[p] = maxOf(insR[p], right)
            if (r0[p] == r0[g]) insT[p] = maxOf(insT[p], top)
            if (r1[p] == r1[g]) insB[p] = maxOf(insB[p], bottom)
        }
    }

    // ── coordinates ────────────────────────────────────────────────────────
    val X = DoubleArray(C)
    val Y = DoubleArray(R)
    var innerW = 0.0
    // X[c] is where a column's content starts. For example, colL=[20,0], colW=[48,48], colR=[0,20]
    // and gap 40 give X=[20,108] and innerW 176.
    for (c in 0 until C) { X[c] = innerW + colL[c]; innerW = X[c] + colW[c] + colR[c] + if (c < C - 1) gapX[c] else 0.0 }
    var innerH = 0.0
    for (r in 0 until R) { Y[r] = innerH + rowT[r]; innerH = Y[r] + rowH[r] + rowB[r] + if (r < R - 1) gapY[r] else 0.0 }
    // Group bounds step outward from their edge tracks by the group's own insets.
    fun left(g: Int) = X[c0[g]] - insL[g]
    fun right(g: Int) = X[c1[g]] + colW[c1[g]] + insR[g]
    fun top(g: Int) = Y[r0[g]] - insT[g]
    fun bottom(g: Int) = Y[r1[g]] + rowH[r1[g]] + insB[g]

    // Bounds start at the grid extent and only grow. Wires and labels can push minX and minY below
    // zero.
    var minX = 0.0; var minY = 0.0; var maxX = innerW; var maxY = innerH
    var edges = ""; var labelsOut = ""
    val runs = ArrayList<Double>()  // vertical wire spans [x, lo, hi, …] – what a cluster title must sit clear of

    // Length of the arrow marker, used to pull wire ends back.
    val trimLength = markerTrim("arrow_point")

    // ── edges ──────────────────────────────────────────────────────────────
    fun port(i: Int, dirIndex: Int, viaGroup: Boolean?): Port {
        val dx = DX[dirIndex]; val dy = DY[dirIndex]
        // Ports start on the icon's centre, with the node's box as the area to avoid.
        val cx = X[nodeCol[i]] + colW[nodeCol[i]] / 2
        val y = Y[nodeRow[i]]
        val p = Port(cx, y + half, dx, dy, cx - boxW[i] / 2, y, cx + boxW[i] / 2, y + boxH[i], 0.0, false)
        // A junction has a zero-size box at its centre and a DOT gap, so arrows stop at the dot's
        // rim.
        if (nodes[i].type == "junction") { p.x1 = cx; p.x0 = p.x1; p.y1 = p.y; p.y0 = p.y1; p.gap = DOT }
        else if (dx != 0.0) p.x = cx + dx * half  // on the icon's side face
        else p.y = (if (dy < 0) y else y + boxH[i] + if (labels[i].height > 0) 2 else 0)  // top face, or below the label
        // A node without a parent group (-1) keeps its own port.
        val g = if (viaGroup == true) grid.nodeParent[i] else -1
        if (g >= 0) {
            // Ports routed via the group sit on the group's border.
            p.x0 = left(g); p.x1 = right(g); p.y0 = top(g); p.y1 = bottom(g)
            p.gap = 0.0
            p.wire = nodes[i].type == "junction"  // a junction is wired on from its center
            if (dx != 0.0) p.x = if (dx < 0) p.x0 else p.x1
            else p.y = if (dy < 0) p.y0 else p.y1
        }
        return p
    }

    // Every edge with both endpoints known is routed, drawn and labelled here in turn.
    for (k in 0 until E) {
        val edge = model.edges[k]
        val a = ends[k * 2]
        val b = ends[k * 2 + 1]
        if (a < 0 || b < 0) continue
        val s = port(a, sideIndex(edge.lhsDir), edge.lhsGroup)
        val e = port(b, sideIndex(edge.rhsDir), edge.rhsGroup)
        // Coincident ports on the same face: spread them apart so the route has somewhere to go.
        if (s.x == e.x && s.y == e.y && s.dx == e.dx) {
            s.x -= 8 * abs(s.dy); s.y -= 8 * abs(s.dx)
            e.x += 8 * abs(s.dy); e.y += 8 * abs(s.dx)
        }
        val raw = route(s, e)
        // A wired start is prepended as x then y, which inserting y first at index 0 achieves.
        if (s.wire) { raw.add(0, Y[nodeRow[a]] + half); raw.add(0, X[nodeCol[a]] + colW[nodeCol[a]] / 2) }
        if (e.wire) { raw.add(X[nodeCol[b]] + colW[nodeCol[b]] / 2); raw.add(Y[nodeRow[b]] + half) }
        val pts = simplify(raw)
        // A route that collapses to one point draws nothing.
        if (pts.size < 4) continue

        val id = escText("${edge.lhsId}-${edge.rhsId}")
        // The path ends are pulled back by the marker length plus the port gap when an arrow sits
        // there. Each marker sits gap away from the port and points back into the node.
        edges += "<g class=\"pele-edge\" data-id=\"$id\"><path d=\"${pathData(pts, if (edge.lhsInto == true && !s.wire) trimLength + s.gap else 0.0, if (edge.rhsInto == true && !e.wire) trimLength + e.gap else 0.0)}\"/>${if (edge.lhsInto == true) marker("arrow_point", s.x + s.dx * s.gap, s.y + s.dy * s.gap, -s.dx, -s.dy, "var(--_l)") else ""}${if (edge.rhsInto == true) marker("arrow_point", e.x + e.dx * e.gap, e.y + e.dy * e.gap, -e.dx, -e.dy, "var(--_l)") else ""}</g>"

        // The label sits on the longest horizontal run if it fits there, else on the longest run, moved off either end node.
        var best = -1
        var bestLength = -1.0
        var flat = -1
        var flatLength = -1.0
        val label = edgeLabels[k]
        // Every route point widens the bounds by LABEL_GAP.
        for (i in pts.indices step 2) {
            minX = minOf(minX, pts[i] - LABEL_GAP); maxX = maxOf(maxX, pts[i] + LABEL_GAP)
            minY = minOf(minY, pts[i + 1] - LABEL_GAP); maxY = maxOf(maxY, pts[i + 1] + LABEL_GAP)
        }
        // Segment length is the Manhattan length. Non-horizontal segments are recorded as runs of
        // x, low y and high y.
        for (i in 0 until pts.size - 3 step 2) {
            val horizontal = abs(pts[i + 1] - pts[i + 3]) < 0.01
            val length = abs(pts[i] - pts[i + 2]) + abs(pts[i + 1] - pts[i + 3])
            if (!horizontal) { runs.add(pts[i]); runs.add(minOf(pts[i + 1], pts[i + 3])); runs.add(maxOf(pts[i + 1], pts[i + 3])) }
            if (length > bestLength) { best = i; bestLength = length }
            if (horizontal && length > flatLength) { flat = i; flatLength = length }
        }
        if (label.width > 0) {
            // The longest horizontal run is used if it is at least the label width + 8. For
            // example, a 60px label needs 68, and a shorter run falls back to the longest run.
            val at = if (flatLength >= label.width + LABEL_GAP * 2) flat else best
            var x = (pts[at] + pts[at + 2]) / 2
            var y = (pts[at + 1] + pts[at + 3]) / 2
            val w = label.width + LABEL_GAP * 2
            // On a vertical run, the label is pushed sideways; on a horizontal one, up or down.
            val upright = abs(pts[at] - pts[at + 2]) < 0.01
            for (p in arrayOf(s, e)) {
                // Only a port box the label overlaps matters, and for a group port that is the
                // group's frame.
                if (x + w / 2 <= p.x0 || x - w / 2 >= p.x1 || y + label.height / 2 <= p.y0 || y - label.height / 2 >= p.y1) continue
                // The label goes to whichever side of the box centre it already lies on, plus
                // LABEL_GAP.
                if (upright) x = if (x >= (p.x0 + p.x1) / 2) p.x1 + w / 2 + LABEL_GAP else p.x0 - w / 2 - LABEL_GAP
                else y = if (y >= (p.y0 + p.y1) / 2) p.y1 + label.height / 2 + LABEL_GAP else p.y0 - label.height / 2 - LABEL_GAP
            }
            minX = minOf(minX, x - w / 2); maxX = maxOf(maxX, x + w / 2)
            minY = minOf(minY, y - label.height / 2); maxY = maxOf(maxY, y + label.height / 2)
            labelsOut += edgeLabelSvg("${edge.lhsId}-${edge.rhsId}", label, x, y, "", icons)
        }
    }

    // ── cluster frames (drawn first so nodes paint over the fill) ──────────
    var clusters = ""
    for (g in 0 until G) {
        val group = groups[g]
        val x = left(g); val y = top(g); val w = right(g) - x
        val label = groupLabels[g]
        var head = ""
        if (headW[g] > 0) {
            // Slide the title (icon + text) right past vertical wires crossing its band; if it would run off the group, it goes back to the left.
            val band = y + headH[g] + 12
            val crossings = ArrayList<Double>()
            // A crossing is a run that enters the band between the frame top and header bottom,
            // strictly inside the frame's width.
            for (i in 0 until runs.size step 3) if (runs[i + 1] < band && runs[i + 2] > y && runs[i] > x && runs[i] < x + w) crossings.add(runs[i])
            crossings.sort()
            // A sentinel near the right border ends the scan.
            crossings.add(x + w - 4)
            var start = x + 10
            // The title stays if headW fits before the next crossing minus 6, else it jumps 6 past
            // that crossing. For example, start 10, headW 50 and a crossing at 40 leave 24, so
            // start becomes 46.
            for (crossing in crossings) {
                if (crossing - 6 - start >= headW[g]) break
                start = maxOf(start, crossing + 6)
            }
            if (start + headW[g] > x + w - 4) start = x + 10
            // The header's centre line sits 6px below the frame top.
            val cy = y + 6 + headH[g] / 2
            var textX = start
            if (!group.icon.isNullOrEmpty()) { head += iconSlot(group.icon, start, cy - badge / 2, badge, icons); textX += badge + 6 }
            head += labelSvg(label, textX + label.width / 2, cy, " class=\"pele-cluster-label\" fill=\"var(--_m)\"", icons)
        }
        clusters += "<g class=\"pele-cluster\" data-id=\"${escText(group.id)}\"><rect x=\"${num(x)}\" y=\"${num(y)}\" width=\"${num(w)}\" height=\"${num(bottom(g) - y)}\" fill=\"var(--_a)\" fill-opacity=\"0.5\" stroke=\"var(--_b)\" style=\"rx:var(--_r)\"/>$head</g>"
    }

    // ── nodes ──────────────────────────────────────────────────────────────
    var nodesOut = ""
    // Service icons are drawn at half the box size.
    val glyph = iconSize * 0.5
    val textSize = maxOf(6.0, jsRound(size * 0.75))
    for (i in 0 until N) {
        val node = nodes[i]
        // Each node is translated to its column centre and row top, so its children use x=0 as the
        // centre.
        val at = "data-id=\"${escText(node.id)}\" transform=\"translate(${num(X[nodeCol[i]] + colW[nodeCol[i]] / 2)},${num(Y[nodeRow[i]])})\""
        if (node is ArchJunction) {
            nodesOut += "<g class=\"pele-node pele-junction\" $at><circle cy=\"${num(half)}\" r=\"${jsStr(DOT)}\" fill=\"var(--_l)\"/></g>"
            continue
        }
        // Every non-junction node must be an ArchService here, or the cast throws.
        val service = node as ArchService
        var inner = ""
        // An icon takes precedence over iconText.
        if (!service.icon.isNullOrEmpty()) {
            inner += iconSlot(service.icon, -glyph / 2, (iconSize - glyph) / 2, glyph, icons)
        } else if (!service.iconText.isNullOrEmpty()) {
            val text = layoutLabel(service.iconText, false, measurer, textSize, iconSize - 8)
            // A zero or NaN line height counts as 1.
            val lineHeight = if (text.lineHeight != 0.0 && !text.lineHeight.isNaN()) text.lineHeight else 1.0
            // Counts how many lines fit in the icon less 4px. For example, icon 48 and line height
            // 14 give 3.
            val lines = maxOf(1.0, floor((iconSize - 4) / lineHeight)).toInt()
            inner += labelSvg(fit(text, iconSize - 8, lines, measurer), 0.0, half, " class=\"pele-icon-text\" font-size=\"${jsStr(textSize)}\"", icons)
        }
        // The node label sits below the icon, LABEL_GAP clear of it.
        inner += labelSvg(labels[i], 0.0, iconSize + LABEL_GAP + labels[i].height / 2, " class=\"pele-label\"", icons)
        nodesOut += "<g class=\"pele-node pele-service\" $at><rect x=\"${num(-half)}\" width=\"${num(iconSize)}\" height=\"${num(iconSize)}\" fill=\"var(--_s)\" stroke=\"var(--_b)\" style=\"rx:var(--_r)\"/>$inner</g>"
    }

    // ── title ──────────────────────────────────────────────────────────────
    val title = layoutLabel(model.title, false, measurer, size, if (tight) titleRoom(options) else 4000.0, 1)
    // Room for the title plus a 12px gap below it.
    val titleHeight = if (title.height > 0) title.height + 12.0 else 0.0
    // The width covers the wider of the drawing and the title, plus padding on both sides.
    val width = ceil(maxOf(maxX - minX, title.width) + 2 * pad)
    val height = ceil(maxY - minY + titleHeight + 2 * pad)
    // Center the drawing horizontally and place it below the title.
    val ox = jsRound((width - (maxX - minX)) / 2 - minX)
    // Moves minY down to just below the padding and title band.
    val oy = jsRound(pad + titleHeight - minY)

    // Shift the whole body into place with one translate.
    val body = (if (clusters != "") "<g class=\"pele-clusters\">$clusters</g>" else "") +
        (if (edges != "") "<g class=\"pele-edges\" fill=\"none\" stroke=\"var(--_l)\" stroke-linecap=\"round\" stroke-linejoin=\"round\">$edges</g>" else "") +
        (if (labelsOut != "") "<g class=\"pele-edge-labels\" font-size=\"${jsStr(small)}\">$labelsOut</g>" else "") +
        (if (nodesOut != "") "<g class=\"pele-nodes\">$nodesOut</g>" else "")
    // The title is centred at the top, outside the body's translate.
    val svg = svgDocument(
        "architecture", width, height, size, options, model,
        labelSvg(title, width / 2, pad + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
            if (body != "") "<g transform=\"translate(${jsStr(ox)},${jsStr(oy)})\">$body</g>" else "",
    )
    return Rendered(svg, width, height, mutableListOf())
}
