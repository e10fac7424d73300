/*
 * Renders a Cynefin model as an SVG document: four quadrant domains around a central confusion
 * ellipse, with items as badges and transitions as arrows. Each domain's text is measured into a
 * Block first, and the quadrants are sized so each block clears the ellipse. Only then are blocks
 * given centres, and a name-keyed map of placed blocks is what transitions look up. Transitions
 * become quadratic curves clipped to the outlines of their source and target blocks. Content is
 * then stacked in a fixed paint order.
 */
package pele.diagrams.cynefin

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import pele.RenderOptions
import pele.Rendered
import pele.js.jsHypot
import pele.js.jsRound
import pele.js.jsStr
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.marker
import pele.svg.markerTrim
import pele.svg.num
import pele.svg.seriesColor
import pele.svg.svgDocument
import pele.text.Label
import pele.text.defaultMeasurer
import pele.text.layoutLabel

/** A quadrant of the cynefin layout: its name, grid position and fill color. */
private data class Quadrant(val name: String, val col: Int, val row: Int, val color: Int)

// complex | complicated
// --------+------------
// chaotic | clear
private val QUADRANTS = listOf(
    Quadrant("complex", 0, 0, 0),
    Quadrant("complicated", 1, 0, 1),
    Quadrant("chaotic", 0, 1, 3),
    Quadrant("clear", 1, 1, 2),
)

/**
 * Palette index passed to seriesColor, apart from the indices 0 to 3 used by the quadrants.
 */
private const val CONFUSION_COLOR = 4

// Domain title, sensemaking sequence, and practice.
private val META: Map<String, List<String>> = mapOf(
    "complex" to listOf("Complex", "Probe \u2192 Sense \u2192 Respond", "Emergent Practices"),
    "complicated" to listOf("Complicated", "Sense \u2192 Analyse \u2192 Respond", "Good Practices"),
    "clear" to listOf("Clear", "Sense \u2192 Categorise \u2192 Respond", "Best Practices"),
    "chaotic" to listOf("Chaotic", "Act \u2192 Sense \u2192 Respond", "Novel Practices"),
    "confusion" to listOf("Confusion", "", "Disorder"),
)

/**
 * Only confusion is capped; with 5 items it shows 3 badges and a dashed "+2 more" badge.
 */
private const val MAX_CONFUSION_ITEMS = 3
/**
 * Wrap width for item labels, reused for transition labels.
 */
private const val ITEM_MAX_WIDTH = 200.0
private const val ITEM_PAD_X = 10.0
private const val ITEM_PAD_Y = 4.0

private const val ITEM_GAP = 6.0
private const val HEAD_GAP = 10.0
private const val MARGIN = 20.0

/**
 * Added to both ellipse radii when testing whether a domain block overlaps the confusion ellipse.
 */
private const val CLEARANCE = 10.0
/**
 * Measured item box; w and h include the padding, and h is never below badgeH plus padding.
 */
private class Badge(val text: String, val label: Label, val w: Double, val h: Double, val overflow: Boolean)
/**
 * Vertical stack of title, subtitles and badges; w is its widest part and h the summed heights,
 * and cx and cy stay zero until the placement loop sets them.
 */
private class Block(
    val name: String,
    val title: Label, // the domain title
    val subtitles: List<Label>,
    val badges: List<Badge>,
    val w: Double,
    val h: Double,
    var cx: Double, // placed centre
    var cy: Double,
)

/**
 * A missing key, a value that is not a Double (an Int included) or one outside lo..hi all give
 * def, so a width of 50 yields 640.
 */
private fun setting(config: Map<String, Any?>, key: String, def: Double, lo: Double, hi: Double): Double =
    ((config["cynefin"] as? Map<*, *>)?.get(key) as? Double)?.takeIf { it in lo..hi } ?: def

fun renderCynefin(model: CynefinModel, config: Map<String, Any?>, options: RenderOptions): Rendered {
    val fs = options.fontSize ?: 16.0
    // With the default 16 these give 13 for subtitles and edge labels and 14 for item labels.
    val small = jsRound(fs * 0.8125)
    val fsLabel = jsRound(fs * 0.875)
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val padding = options.padding ?: 8.0
    val wanted = options.icons
    // Anything but an explicit false, including a missing key, shows the descriptions.
    val showDesc = (config["cynefin"] as? Map<*, *>)?.get("showDomainDescriptions") != false
    val amp = setting(config, "boundaryAmplitude", 8.0, 0.0, 50.0)
    // The seed is resolved together with the id prefix, which defaults to "pele".
    val seed = resolveSeed(setting(config, "seed", 0.0, -1e15, 1e15), options.idPrefix ?: "pele")
    // Minimum badge content height; 21 for a 14 item font.
    val badgeH = jsRound(fsLabel * 1.5)

    // Lay out each domain's title, subtitle, and item labels.
    val makeItem = { text: String, overflow: Boolean ->
        val l = layoutLabel(text, false, measurer, fsLabel, ITEM_MAX_WIDTH)
        Badge(text, l, l.width + 2 * ITEM_PAD_X, max(l.height, badgeH) + 2 * ITEM_PAD_Y, overflow)
    }
    // META lookup fails on unknown names; it is only called with the quadrant names and
    // "confusion".
    val blockFor = { name: String ->
        val meta = META[name]!!
        val title = layoutLabel(meta[0], false, measurer, fs, 4000.0, 1)
        val subtitles = ArrayList<Label>()
        if (showDesc) {
            // Empty strings are skipped, so confusion gets only its "Disorder" subtitle.
            for (text in listOf(meta[1], meta[2])) {
                if (text != "") subtitles.add(layoutLabel(text, false, measurer, small, 4000.0, 2))
            }
        }
        val items = model.domains[name]?.items ?: emptyList<CynefinItem>()
        val cap = if (name == "confusion" && items.size > MAX_CONFUSION_ITEMS) MAX_CONFUSION_ITEMS else items.size
        val shown = ArrayList<Badge>()
        for (i in 0 until cap) shown.add(makeItem(items[i].label, false))
        if (cap < items.size) shown.add(makeItem("+${items.size - cap} more", true))
        var w = title.width
        var h = title.height
        for (s in subtitles) {
            w = max(w, s.width)
            h += s.height
        }
        if (shown.isNotEmpty()) h += 4.0
        for (item in shown) {
            w = max(w, item.w)
            h += ITEM_GAP + item.h
        }
        Block(name, title, subtitles, shown, w, h, 0.0, 0.0)
    }

    // Index i here pairs with QUADRANTS[i] in the placement loop below.
    val blocks = QUADRANTS.map { blockFor(it.name) }
    val confusion = blockFor("confusion")
    // 0.71 is about the square root of 2 times a half-size, so the confusion block's corners fall
    // just inside the ellipse: (0.5/0.71)² × 2 ≈ 0.99.
    val elRx = max(88.0, confusion.w * 0.71 + 8)
    val elRy = max(64.0, confusion.h * 0.71 + 6)

    // Size a quadrant. Each domain block must clear the confusion ellipse.
    var hw = setting(config, "width", 640.0, 100.0, 10000.0) / 2
    var hh = setting(config, "height", 440.0, 100.0, 10000.0) / 2
    // Each quadrant must fit its block with MARGIN on every side.
    for (b in blocks) {
        hw = max(hw, b.w + 2 * MARGIN)
        hh = max(hh, b.h + 2 * MARGIN)
    }
    for (b in blocks) {
        // dx and dy are the distances from the diagram centre to the block's nearer corner, as the
        // block is centred in its quadrant.
        val dx = (hw - b.w) / 2
        val dy = (hh - b.h) / 2
        // A corner on or beyond the enlarged ellipse needs nothing; with hw 320, hh 220 and a 100
        // by 80 block, (110/98)² + (70/74)² ≥ 1.
        if ((dx / (elRx + CLEARANCE)).pow(2) + (dy / (elRy + CLEARANCE)).pow(2) >= 1) continue
        // Quadrant half-sizes at which the corner offset alone equals the enlarged radius on that
        // axis.
        val needW = b.w + 2 * (elRx + CLEARANCE)
        val needH = b.h + 2 * (elRy + CLEARANCE)
        // Grow whichever side adds less area to clear the confusion ellipse.
        if (needW * hh <= hw * needH) hw = max(hw, needW) else hh = max(hh, needH)
    }

    val title = layoutLabel(model.title, false, measurer, fs, 4000.0, 1)
    // A title with no height takes no space; otherwise 12 is added below it.
    val titleH = if (title.height > 0) title.height + 12 else 0.0
    val w = 2 * hw
    val h = 2 * hh
    // ox and oy are the grid's top-left, cx and cy its centre, and rx and ry its right and bottom
    // edges.
    val ox = padding
    val oy = padding + titleH
    val cx = ox + hw
    val cy = oy + hh
    val rx = ox + w
    val ry = oy + h
    val fmt = { v: Double -> num(v) }

    // Three wavy borders, plus the cliff between chaotic and clear.
    val v = wave(oy, cy, cx, seed, amp, FOLD.copy(segments = 4, pinEnd = true))
    // Each boundary gets its own seed so the three curves differ.
    val u = wave(ox, cx, cy, seed + 100, amp, HORIZON.copy(segments = 4, pinEnd = true))
    val s = wave(cx, rx, cy, seed + 200, amp, HORIZON.copy(segments = 4, pinStart = true))
    val drop = cliff(cx, cy, ry, w * 0.03)
    // Formats the first, or with end set the last, x,y pair of a flat coordinate list.
    val pt = { c: List<Double>, end: Boolean -> if (end) "${fmt(c[c.size - 2])},${fmt(c[c.size - 1])}" else "${fmt(c[0])},${fmt(c[1])}" }
    // Each region walks a shared boundary forwards while its neighbour walks it backwards, so
    // adjacent fills meet on the same curve.
    val region = mapOf(
        "complex" to "M${fmt(ox)},${fmt(oy)}L${pt(v, false)}${forward(v)}${backward(u)}Z",
        "complicated" to "M${pt(v, false)}L${fmt(rx)},${fmt(oy)}L${pt(s, true)}${backward(s)}${backward(v)}Z",
        "chaotic" to "M${pt(u, false)}${forward(u)}${forward(drop)}L${fmt(ox)},${fmt(ry)}Z",
        "clear" to "M${pt(s, false)}${forward(s)}L${fmt(rx)},${fmt(ry)}L${pt(drop, true)}${backward(drop)}Z",
    )
    var fills = ""
    for (q in QUADRANTS) {
        fills += "<path class=\"pele-cynefin-region\" data-id=\"${q.name}\" d=\"${region[q.name]!!}\" fill=\"${seriesColor(q.color)}\" fill-opacity=\"0.14\"/>"
    }
    val boundaries = "<g class=\"pele-cynefin-boundaries\" fill=\"none\" stroke=\"var(--_b)\" " +
        "stroke-dasharray=\"6 3\"><path d=\"${curvePath(v)}\"/><path d=\"${curvePath(u)}\"/><path d=\"${curvePath(s)}\"/>" +
        "<path class=\"pele-cynefin-cliff\" d=\"${curvePath(drop)}\" stroke=\"var(--_l)\" stroke-width=\"2\" " +
        "stroke-dasharray=\"none\" stroke-linecap=\"round\"/></g>"

    // The confusion ellipse masks the boundaries with the background, then gets its own tint.
    val ellD = ellipsePath(cx, cy, elRx, elRy)
    // Painted after the boundaries, so the solid background hides them inside the ellipse.
    val ellipse = "<path d=\"$ellD\" fill=\"var(--_bg)\"/>" +
        "<path class=\"pele-cynefin-region\" data-id=\"confusion\" d=\"$ellD\" fill=\"${seriesColor(CONFUSION_COLOR)}\" " +
        "fill-opacity=\"0.18\" stroke=\"var(--_b)\" stroke-dasharray=\"4 2\"/>"

    // Walks y down from the block's top, matching the height summed in blockFor, so the content
    // stays centred on cy.
    val drawBlock = { b: Block ->
        var out = ""
        var y = b.cy - b.h / 2
        out += labelSvg(b.title, b.cx, y + b.title.height / 2, " class=\"pele-label\" font-weight=\"var(--_hw)\"")
        y += b.title.height
        for (l in b.subtitles) {
            out += labelSvg(
                l, b.cx, y + l.height / 2,
                " class=\"pele-cynefin-subtitle\" font-size=\"${jsStr(small)}\" font-style=\"italic\" fill=\"var(--_m)\"",
            )
            y += l.height
        }
        y += 4.0
        for (item in b.badges) {
            y += ITEM_GAP
            // Overflow badges get an extra class and no data-id; the others use the escaped item
            // text as data-id.
            out += "<g class=\"pele-node${if (item.overflow) " pele-cynefin-overflow" else ""}\"${if (item.overflow) "" else " data-id=\"${escText(item.text)}\""}>" +
                "<rect x=\"${fmt(b.cx - item.w / 2)}\" y=\"${fmt(y)}\" width=\"${fmt(item.w)}\" height=\"${fmt(item.h)}\" " +
                "fill=\"var(--_bg)\" stroke=\"var(--_b)\"${if (item.overflow) " stroke-dasharray=\"3 2\"" else ""} style=\"rx:var(--_r)\"/>" +
                labelSvg(
                    item.label, b.cx, y + item.h / 2,
                    " class=\"pele-label\" font-size=\"${jsStr(fsLabel)}\"${if (item.overflow) " fill=\"var(--_m)\"" else ""}",
                    wanted,
                ) +
                "</g>"
            y += item.h
        }
        out = "<g class=\"pele-cynefin-domain\" data-id=\"${b.name}\">$out</g>"
        out
    }
    var boxes = ""
    val block = LinkedHashMap<String, Block>()
    // Block i is centred in its cell; col 1, row 0 puts complicated at ox + 1.5·hw, oy + 0.5·hh.
    for ((i, q) in QUADRANTS.withIndex()) {
        val b = blocks[i]
        b.cx = ox + hw * (q.col + 0.5)
        b.cy = oy + hh * (q.row + 0.5)
        block[q.name] = b
        boxes += drawBlock(b)
    }
    // Confusion sits at the grid centre and joins the map so transitions can target it.
    confusion.cx = cx
    confusion.cy = cy
    block["confusion"] = confusion
    boxes += drawBlock(confusion)

    // Hit test with a small margin around the ellipse and each block.
    val inside = { b: Block, x: Double, y: Double ->
        if (b === confusion) {
            ((x - cx) / (elRx + 4.0)).pow(2) + ((y - cy) / (elRy + 4.0)).pow(2) <= 1
        } else {
            // Rectangles get an 8 margin, the ellipse only 4.
            abs(x - b.cx) <= b.w / 2 + 8.0 && abs(y - b.cy) <= b.h / 2 + 8.0
        }
    }
    var edges = ""
    val pairs = LinkedHashMap<String, Int>()
    for (tr in model.transitions) {
        // Unknown names and self-transitions are skipped without output.
        val from = block[tr.from] ?: continue
        val to = block[tr.to] ?: continue
        if (from === to) continue
        // The key ignores direction, so A→B and B→A share a count and each later one bows 56
        // further out.
        val key = if (tr.from < tr.to) "${tr.from} ${tr.to}" else "${tr.to} ${tr.from}"
        val same = pairs[key] ?: 0
        pairs[key] = same + 1
        val dx = to.cx - from.cx
        val dy = to.cy - from.cy
        // Falls back to 1 so the normal below never divides by zero.
        val len = jsHypot(dx, dy).takeIf { it != 0.0 && !it.isNaN() } ?: 1.0
        val mx = (from.cx + to.cx) / 2
        val my = (from.cy + to.cy) / 2
        // Bow outward, away from the diagram centre.
        val side = if (-dy * (mx - cx) + dx * (my - cy) >= 0) 1 else -1
        val nx = -dy / len * side
        val ny = dx / len * side
        // Diagonal edges bow wide enough to pass around the confusion ellipse.
        val diagonal = from !== confusion && to !== confusion && abs(dx) > 1 && abs(dy) > 1
        // A quadratic's apex lies off/2 from the chord midpoint, so doubling lets diagonal apexes
        // clear the ellipse's extent along the normal plus 16.
        val subject = if (diagonal) 2 * (jsHypot(elRx * nx, elRy * ny) + 16) else len * 0.15
        val off = subject + same * 56
        val px = mx + nx * off
        val py = my + ny * off
        val point = { t: Double ->
            val mt = 1 - t
            mt * mt * from.cx + 2 * mt * t * px + t * t * to.cx to
                mt * mt * from.cy + 2 * mt * t * py + t * t * to.cy
        }
        // Bisect for where the curve crosses a block's outline.
        val cross = { block: Block, lo0: Double, hi0: Double, leaving: Boolean ->
            var lo = lo0
            var hi = hi0
            repeat(16) {
                // lo stays on the starting side and hi on the other, narrowing a 1/48 interval by
                // 2^16.
                val m = (lo + hi) / 2
                val p = point(m)
                if (inside(block, p.first, p.second) == leaving) lo = m else hi = m
            }
            (lo + hi) / 2
        }
        // Steps forward to the first sample outside the source; a curve that never leaves it draws
        // no edge.
        val steps = 48
        var i = 1
        while (i <= steps && inside(from, point(i.toDouble() / steps).first, point(i.toDouble() / steps).second)) i++
        if (i > steps) continue
        val t0 = cross(from, (i - 1).toDouble() / steps, i.toDouble() / steps, true)
        // Keeps going to the first sample inside the target; if none, the arrow ends at t = 1, the
        // target's centre.
        while (i <= steps && !inside(to, point(i.toDouble() / steps).first, point(i.toDouble() / steps).second)) i++
        val t1 = if (i > steps) 1.0 else cross(to, (i - 1).toDouble() / steps, i.toDouble() / steps, false)
        val (sx, sy) = point(t0)
        var (ex, ey) = point(t1)
        // Control point of the clipped sub-curve between t0 and t1.
        val bv = { a: Double, b: Double, c: Double ->
            (1 - t0) * (1 - t1) * a + ((1 - t0) * t1 + t0 * (1 - t1)) * b + t0 * t1 * c
        }
        // Evaluating the Bézier blossom at (t0, t1) gives the control point of the sub-curve
        // between them.
        val cx2 = bv(from.cx, px, to.cx)
        val cy2 = bv(from.cy, py, to.cy)
        // The arrow points along the clipped curve's end tangent, from its control point to the
        // endpoint.
        val eLen = jsHypot(ex - cx2, ey - cy2).takeIf { it != 0.0 && !it.isNaN() } ?: 1.0
        val ux = (ex - cx2) / eLen
        val uy = (ey - cy2) / eLen
        val head = marker("arrow_point", ex, ey, ux, uy, "var(--_l)")
        // The stroke is shortened by the marker's trim so it stops at the arrowhead.
        ex -= ux * markerTrim("arrow_point")
        ey -= uy * markerTrim("arrow_point")
        var text = ""
        if (!tr.label.isNullOrEmpty()) {
            val label = layoutLabel(tr.label, false, measurer, small, ITEM_MAX_WIDTH)
            val (lx, ly) = point((t0 + t1) / 2)
            // Pushes the label off the curve midpoint along the normal by its half-extent in that
            // direction plus 6.
            val gap = abs(nx) * label.width / 2 + abs(ny) * label.height / 2 + 6
            val clear = label.width / 2 + 4
            // Clamps the centre so the label stays inside the grid horizontally; the inner max
            // wins when the grid is narrower than the label.
            val jx = min(max(lx + nx * gap, ox + clear), max(rx - clear, ox + clear))
            text = labelSvg(
                label, jx, ly + ny * gap,
                " class=\"pele-edge-label\" font-size=\"${jsStr(small)}\"", wanted,
            )
        }
        edges += "<g class=\"pele-edge\" data-id=\"${tr.from}-${tr.to}\"><path d=\"M${fmt(sx)},${fmt(sy)}" +
            "Q${fmt(cx2)},${fmt(cy2)} ${fmt(ex)},${fmt(ey)}\" fill=\"none\" stroke=\"var(--_l)\"/>" +
            head + text + "</g>"
    }
    run {
        // Width covers the wider of grid and title; both sizes are rounded up.
        val W = ceil(max(w, title.width) + 2 * padding)
        val H = ceil(h + titleH + 2 * padding)
        var content = ""
        content += labelSvg(title, ox + w / 2, padding + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"")
        // Paint order is fills, boundaries, the masking ellipse, blocks, then edges on top.
        content += "<g class=\"pele-cynefin-regions\">$fills</g>"
        content += boundaries
        content += ellipse
        content += boxes
        content += if (edges != "") "<g class=\"pele-edges\">$edges</g>" else ""

        val svg = svgDocument("cynefin", W, H, fs, options, model, content)
        return Rendered(svg, W, H, ArrayList())
    }
}
