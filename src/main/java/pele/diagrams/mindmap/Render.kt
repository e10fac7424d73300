package pele.diagrams.mindmap

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.iconSvg
import pele.diagrams.common.titleRoom
import pele.diagrams.common.turnToFit
import pele.js.jsRound
import pele.js.jsStr
import pele.svg.Acc
import pele.svg.classNames
import pele.svg.drawShape
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.seriesColor
import pele.svg.shapeInset
import pele.svg.shapeSize
import pele.svg.svgDocument
import pele.svg.titleLabel
import pele.text.Label
import pele.text.defaultMeasurer
import pele.text.iconMarkup
import pele.text.labelLine
import pele.text.layoutLabel
import pele.text.lineMiddle

private val SHAPES = listOf("", "rounded", "rect", "circle", "cloud", "bang", "hex")
private const val ROOT_SHAPE = "stadium"

private const val GAP_X = 36.0
private const val GAP_Y = 8.0
// Minimum gap next to a sibling that has children, so a node's cluster of
// children reads as a group without drawing a box around it.
private const val GROUP_GAP = 18.0
// Gaps between the root and its branches in side layout.
private const val BRANCH_GAP_X = 52.0
private const val BRANCH_GAP_Y = 28.0
private const val TEXT_PAD = 6.0
private const val PILL_PAD = 12.0
private const val TINT = 0.22
private const val ICON_GAP = 6.0

// Horizontal indent per depth level in top-down layout.
private const val INDENT = 28.0
private const val STEM = 12.0
// The corner rounding of the stroke joining a node to its parent.
private const val BEND = 8.0
// Vertical gap between rows in top-down layout, added once more before each top-level branch.
private const val ROW_GAP = 10.0
// Draws a label with every line left-aligned at `left`.
private fun leftLabel(label: Label, left: Double, cy: Double, icons: ((String) -> String)?): String {
    if (label.lines.size < 2)
        return labelSvg(label, left + label.width / 2, cy, " class=\"pele-label\"", icons)
    var out = ""
    val top = cy - label.height / 2
    for (k in label.lines.indices) {
        val w = label.widths[k]
        out += labelSvg(
            labelLine(label, k), left + w / 2,
            top + lineMiddle(label, k), " class=\"pele-label\"", icons
        )
    }
    return out
}

fun renderMindmap(model: MindmapModel, config: Map<String, Any?>, options: RenderOptions): Rendered =
    turnToFit(options) { down -> draw(model, config, options, down) }

private fun draw(model: MindmapModel, config: Map<String, Any?>, options: RenderOptions, down: Boolean): Rendered {
    val size = options.fontSize ?: 16.0
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0
    val icons = options.icons
    // Labels wrap at `mindmap.maxNodeWidth` (200 by default, capped at 2000).
    val configured = (config["mindmap"] as? Map<*, *>)?.get("maxNodeWidth")
    val wrap =
        if (configured is Double && configured > 0) min(configured, 2000.0) else 200.0
    val glyph = size * 1.25
    val nodes = model.nodes
    val n = nodes.size
    // Parent and depth of every node.
    val parent = IntArray(n)
    val depth = IntArray(n)
    // Parents are assigned before children are visited, so depth is correct only when every
    // child's id is greater than its parent's.
    for (i in 0 until n) for (child in nodes[i].children) {
        parent[child.id] = i
        depth[child.id] = depth[i] + 1
    }
    // Only the top-down layout narrows labels to fit the maximum width.
    val maxWidth = options.maxWidth
    val room =
        if (down && maxWidth != null && maxWidth > 0.0) maxWidth - 2 * pad
        else Double.POSITIVE_INFINITY
    val labels = arrayOfNulls<Label>(n)
    val shapes = arrayOfNulls<String>(n)
    val w = DoubleArray(n)
    val h = DoubleArray(n)
    val dy = DoubleArray(n)   // vertical offset of the label inside its shape
    val anchor = DoubleArray(n)  // where edges attach, from the node's top
    val drawn = IntArray(n)  // whether the icon renders, else it costs no room
    for (i in 0 until n) {
        val node = nodes[i]
        val icon = node.icon
        drawn[i] = if (icon != null && iconMarkup(icon).isNotEmpty()) 1 else 0
        // Wrap width, narrowed by the node's indent, a small gutter and its icon.
        val ww = min(
            wrap, max(
                72.0, room - depth[i] * INDENT - 12.0 - if (drawn[i] != 0) glyph + ICON_GAP else 0.0
            )
        )
        val label = layoutLabel(node.descr, true, measurer, size, ww)
        labels[i] = label
        // The icon gap is added only when there is text beside the icon.
        val tw = label.width + if (drawn[i] != 0) glyph + if (label.width > 0) ICON_GAP else 0.0 else 0.0
        // At least one line's height, even for an empty label.
        val th = max(label.height, (size * 1.5).jsRound())
        val shapeName = SHAPES.getOrNull(node.type)
        var shape = if (!shapeName.isNullOrEmpty()) shapeName else if (i == 0) ROOT_SHAPE else ""
        // Top-down, the root is a stadium unless it is a rect or rounded rect.
        if (down && i == 0 && shape != "rect" && shape != "rounded") shape = ROOT_SHAPE
        shapes[i] = shape
        if (shape == "") {
            val pill = node.children.isNotEmpty()
            w[i] = tw + 2 * (if (pill) PILL_PAD else TEXT_PAD)
            h[i] = th + if (pill) 6 else 0
            anchor[i] = h[i] / 2
        } else {
            val s = shapeSize(shape, tw, th)
            w[i] = s.w; h[i] = s.h; dy[i] = s.dy; anchor[i] = s.h / 2
        }
    }
    // Height of each node's cluster, the node together with its subtree.
    val extent = DoubleArray(n)
    // `rel` is each node's offset within its stacked group of siblings,
    // `own` how far a node sits below the top of its cluster.
    val rel = DoubleArray(n)
    val own = DoubleArray(n)
    val kids = DoubleArray(n)  // where a node's children start within its cluster
    var stacked = 0.0
    fun stack(list: List<MindmapNode>, from: Int, to: Int, gap: Double): Double {
        var y = 0.0
        var last = 0.0
        for (k in from until to) {
            val c = list[k].id
            rel[c] = y
            // Siblings with children get at least GROUP_GAP around them.
            last = if (list[k].children.isNotEmpty() ||
                (k + 1 < to && list[k + 1].children.isNotEmpty())
            ) max(gap, GROUP_GAP) else gap
            y += extent[c] + last
        }
        // Drops the trailing gap after the last sibling, so `stacked` is the height of the group
        // alone.
        stacked = y - last
        val a = list[from].id
        val b = list[to - 1].id
        // The children's centre is the midpoint of the first and last sibling's anchor, so the
        // parent lines up between them; a negative result means the children start above the
        // parent.
        return (rel[a] + own[a] + anchor[a] + rel[b] + own[b] + anchor[b]) / 2
    }

    // Runs in reverse, so every child's extent is known before its parent's; this holds only if
    // children always have larger ids than their parents. The root is skipped because its branches
    // are stacked separately.
    for (i in n - 1 downTo 1) {
        val children = nodes[i].children
        if (children.isEmpty()) {
            extent[i] = h[i]
            continue
        }
        val top = stack(children, 0, children.size, GAP_Y) - anchor[i]
        val low = min(0.0, top)
        // The cluster spans from the higher of the node top and the children top down to the lower
        // bottom; `low` is never positive, so the result is at least the node's height.
        extent[i] = max(stacked, top + h[i]) - low
        // Shifted so the cluster starts at zero when the children reach above the node.
        own[i] = top - low
        kids[i] = -low
    }
    val x = DoubleArray(n)
    val y = DoubleArray(n)
    val band = DoubleArray(n)  // top of a node's cluster
    val side = IntArray(n)     // -1 left, +1 right
    val trunk = DoubleArray(n) // bottom of a parent's children's shared trunk
    if (down) {
        var row = 0.0
        for (i in 0 until n) {
            // An extra row gap goes before each top-level branch to separate the branches
            // visually.
            if (i > 0 && parent[i] == 0) row += ROW_GAP
            x[i] = depth[i] * INDENT + w[i] / 2
            y[i] = row
            row += h[i] + ROW_GAP
        }
    } else if (n > 0) {
        val branches = nodes[0].children
        val count = branches.size
        var total = 0.0
        for (b in branches) total += extent[b.id]
        var split = count
        var best = Double.POSITIVE_INFINITY
        var right = 0.0
        for (k in 1 until count) {
            right += extent[branches[k - 1].id]
            // Picks the split that best balances total cluster height between the right side (the
            // first k branches) and the left side, with a correction of INDENT per branch. For
            // example, extents 40, 40 and 80 give total 160, and k = 2 gives the smallest
            // difference.
            val diff = abs(2 * right - total + (2 * k - count) * INDENT)
            if (diff < best) {
                best = diff; split = k
            }
        }
        var dir = 1
        var from = 0
        var to = split
        while (from < count) {
            val middle = stack(branches, from, to, BRANCH_GAP_Y)
            for (k in from until to) {
                val c = branches[k].id
                // Places each group around the root's centre line, so the side layout is
                // vertically centred on y = 0.
                band[c] = rel[c] - middle
                side[c] = dir
            }
            dir = -1
            from = to
            to = count
        }
        y[0] = -h[0] / 2
        for (i in 0 until n) {
            if (i > 0) y[i] = band[i] + own[i]
            for (child in nodes[i].children) {
                val c = child.id
                if (i > 0) {
                    side[c] = side[i]
                    band[c] = band[i] + kids[i] + rel[c]
                }
                // The root uses the wider BRANCH_GAP_X, and deeper levels use GAP_X, on the side
                // the branch was assigned.
                x[c] = x[i] + side[c] * (w[i] / 2 + (if (i > 0) GAP_X else BRANCH_GAP_X) + w[c] / 2)
            }
        }
    }
    var minX = 0.0
    var maxX = 0.0
    var minY = 0.0
    var maxY = 0.0
    var out = ""
    var edges = ""
    var body = ""
    var color = ""
    fun flush(section: Int?) {
        if (body.isNotEmpty()) {
            out += "<g class=\"pele-branch pele-section-${section ?: 0}\">" +
                    "<g class=\"pele-edges\" fill=\"none\" stroke=\"$color\" stroke-width=\"1.5\">$edges</g>$body</g>"
            edges = ""
            body = ""
        }
    }
    for (k in 1..n) {
        // Visits the root last, as index 0 after n-1, so it is drawn on top of every branch group
        // and the final branch is flushed before it.
        val i = k % n
        val node = nodes[i]
        val shape = shapes[i]!!
        val label = labels[i]!!
        val cx = x[i]
        val top = y[i]
        minX = min(minX, cx - w[i] / 2)
        maxX = max(maxX, cx + w[i] / 2)
        minY = min(minY, top)
        maxY = max(maxY, top + h[i])
        // A new top-level branch, or the root, closes the previous branch's group; `nodes[k - 1]`
        // is the node just drawn, whose section names that group.
        if (i == 0 || parent[i] == 0) flush(nodes[k - 1].section)
        if (i > 0 && down) {
            // Top-down: one vertical trunk per parent; each child continues
            // it from the previous child's bend and turns right into the child.
            if (parent[i] == 0) color = seriesColor(node.section ?: 0)
            val p = parent[i]
            // Under the root the trunk sits 12 to 20 in from its left edge,
            // depending on its height.
            val stem = if (p == 0) min(max(STEM, h[0] / 2), 20.0) else STEM
            val x1 = x[p] - w[p] / 2 + min(stem, w[p] / 2)
            val trunkY = trunk[p]
            // The first child starts its trunk at the parent's bottom, and later children continue
            // from the previous bend. Zero doubles as "unset", so a real trunk ending at y = 0
            // also restarts from the parent.
            val y1 = if (trunkY != 0.0 && !trunkY.isNaN()) trunkY else y[p] + h[p]
            // The edge ends at the child's shape outline.
            val left = cx - w[i] / 2
            val x2 = left + if (shape != "") shapeInset(shape, w[i], h[i], 3) else 0.0
            val y2 = top + anchor[i]
            // The rounded corner shrinks when the child is too close horizontally or vertically,
            // and is never negative.
            val bend = max(0.0, min(BEND, min(x2 - x1, y2 - y1)))
            trunk[p] = y2 - bend
            edges += "<path class=\"pele-edge\" d=\"M${num(x1)},${num(y1)}" +
                    "V${num(y2 - bend)}Q${num(x1)},${num(y2)} ${num(x1 + bend)},${num(y2)}" +
                    "H${num(x2)}\"/>"
        } else if (i > 0) {
            // Side: a curve from the parent's side facing the child to the
            // child's near side, each end inset to its shape's outline.
            if (parent[i] == 0) color = seriesColor(node.section ?: 0)
            val p = parent[i]
            val dir = side[i]
            // The side codes 1 and 3 are opposite ends, so `4 - from` gives the child the side
            // facing back toward the parent.
            val from = if (dir > 0) 1 else 3
            val x1 = x[p] + dir * (w[p] / 2 - if (shapes[p] != "") shapeInset(shapes[p]!!, w[p], h[p], from) else 0.0)
            val y1 = y[p] + anchor[p]
            val near = cx - dir * w[i] / 2
            val x2 = near + if (shape != "") dir * shapeInset(shape, w[i], h[i], 4 - from) else 0.0
            val y2 = top + anchor[i]
            val mid = num((x1 + x2) / 2)
            edges += "<path class=\"pele-edge\" d=\"M${num(x1)},${num(y1)}" +
                    "C$mid,${num(y1)} $mid,${num(y2)} ${num(x2)},${num(y2)}\"/>"
        }

        val pill = shape == "" && node.children.isNotEmpty()
        val tint = " fill=\"$color\" fill-opacity=\"${jsStr(TINT)}\" stroke=\"$color\""
        var inner = ""
        if (shape != "") inner = if (i > 0) drawShape(
            shape, w[i], h[i], tint, " stroke=\"$color\""
        ) else drawShape(
            shape, w[i], h[i],
            " fill=\"var(--_s)\" stroke=\"var(--_b)\"", " stroke=\"var(--_b)\""
        )
        else if (pill) inner += "<rect x=\"${num(-w[i] / 2)}\" y=\"${num(-h[i] / 2)}\" width=\"${num(w[i])}\" height=\"${num(h[i])}\" rx=\"${num(h[i] / 2)}\"$tint/>"
        var shift = 0.0
        val icon = node.icon
        if (!icon.isNullOrEmpty() && drawn[i] != 0) {
            // Centres the icon and label together: the label moves right by half the icon's width
            // plus the gap, and the icon sits to its left.
            shift = (glyph + if (label.width > 0) ICON_GAP else 0.0) / 2
            inner += iconSvg(
                icon,
                -shift - label.width / 2,
                dy[i] - glyph / 2,
                glyph,
                icons
            )
        }
        val group = "<g class=\"pele-node pele-shape-" + (if (shape != "") shape else if (pill) "branch" else "text") + (if (i > 0) "" else " pele-root") + classNames(
            node.`class` ?: ""
        ) + "\" data-id=\"${
            escText(node.nodeId)
        }\" transform=\"translate(${num(cx)},${
            num(top + h[i] / 2)
        })\">" +
                inner + (
                if (down && shape == "") leftLabel(label, shift - label.width / 2, dy[i], icons)
                else labelSvg(label, shift, dy[i], " class=\"pele-label\"", icons)
                ) + "</g>"
        if (i > 0) body += group else out += group
    }
    // The tree is centred within the wider of itself and the title,
    // which sits centred above it.
    val title = titleLabel(model.title, measurer, size, titleRoom(options))
    val titleHeight = if (title.height > 0.0) title.height + 16 else 0.0
    val width = max(maxX - minX, title.width)
    val totalWidth = ceil(width + 2 * pad)
    val totalHeight = ceil(maxY - minY + titleHeight + 2 * pad)
    val content = labelSvg(
        title,
        totalWidth / 2,
        pad + title.height / 2,
        " class=\"pele-title\" font-weight=\"var(--_tw)\""
    ) +
            "<g transform=\"translate(${num(pad - minX + (width - maxX + minX) / 2)},${
        num(pad + titleHeight - minY)
    })\">$out</g>"
    return Rendered(
        svgDocument("mindmap", totalWidth, totalHeight, size, options, Acc(), content),
        totalWidth, totalHeight, mutableListOf()
    )
}
