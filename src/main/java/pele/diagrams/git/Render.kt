package pele.diagrams.git

import kotlin.math.ceil
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.plainLabel
import pele.diagrams.common.turnToFit
import pele.js.jsRound
import pele.js.jsStr
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.seriesColor
import pele.svg.svgDocument
import pele.text.Label
import pele.text.defaultMeasurer
import pele.text.layoutLabel

// Drawn constants, in pixels at the default size.
private const val DOT = 7.0 // commit dot radius
private const val STEP = 44.0 // minimum step between commits
private const val LANE = 44.0 // minimum cross span between neighbouring branch lanes
private const val CURVE = 36.0 // a branch curve's length along the commit axis
private const val GAP = 8.0 // minimum room between neighbouring commits and lanes
private const val LABEL_GAP = 20.0 // first commit to the near end of the branch name
private const val TAIL = 20.0 // how far a lane's line runs past its first and last commit
private const val NOTCH = 7.0 // the pointed end of a tag
private const val TAG_GAP = 6.0 // commit dot to its first tag

private const val HALF = 0.7071067811865476 // sin / cos of 45deg

private val CLASSES = listOf("normal", "reverse", "highlight", "merge", "cherry-pick")

// `gitGraph.<key>`, or the fallback when unset.
private fun flag(config: Map<String, Any?>, key: String, fallback: Boolean): Boolean =
    (config["gitGraph"] as? Map<*, *>)?.get(key) as? Boolean ?: fallback

// A tag slab's width: the notch, its padding, the text and the trailing padding.
private fun tagWidth(tag: Label): Double = NOTCH + 4 + tag.width + 2 * 3

// A commit's mark by type: 0 normal, 1 reverse, 2 highlight, 3 merge, 4 cherry-pick.
private fun symbol(type: Int, x: Double, y: Double, color: String): String {
    val at = "cx=\"${num(x)}\" cy=\"${num(y)}\""
    if (type == commitType.HIGHLIGHT) {
        return "<rect x=\"${num(x - DOT - 1)}\" y=\"${num(y - DOT - 1)}\" width=\"" +
            "${(2 * (DOT + 1)).jsStr()}\" height=\"${(2 * (DOT + 1)).jsStr()}\" rx=\"2\" fill=\"$color\"/>"
    }
    if (type == commitType.MERGE) {
        return "<circle $at r=\"${(DOT - 1).jsStr()}\" fill=\"var(--_bg)\" stroke=\"$color\" " +
            "stroke-width=\"2\"/><circle $at r=\"2.5\" fill=\"$color\"/>"
    }
    val dot = "<circle $at r=\"${DOT.jsStr()}\" fill=\"$color\"/>"
    if (type == commitType.REVERSE) {
        return dot + "<path d=\"M${num(x - 3)},${num(y - 3)}l6,6M${num(x - 3)},${num(y + 3)}" +
            "l6,-6\" fill=\"none\" stroke=\"var(--_bg)\" stroke-width=\"1.5\" stroke-linecap=\"round\"/>"
    }
    if (type == commitType.CHERRY_PICK) {
        return dot + "<path d=\"M${num(x - 2.6)},${num(y + 1)}L${num(x + 0.8)},${num(y - 4.2)}" +
            "L${num(x + 2.6)},${num(y + 1)}\" fill=\"none\" stroke=\"var(--_bg)\" stroke-linejoin=\"round\"/>" +
            "<circle cx=\"${num(x - 2.6)}\" cy=\"${num(y + 2.2)}\" r=\"1.8\" fill=\"var(--_bg)\"/>" +
            "<circle cx=\"${num(x + 2.6)}\" cy=\"${num(y + 2.2)}\" r=\"1.8\" fill=\"var(--_bg)\"/>"
    }
    return dot
}

// An LR chart may be turned top-down to fit.
fun renderGit(model: GitModel, config: Map<String, Any?>, options: RenderOptions): Rendered {
    if (model.direction != "LR") return draw(model, config, options, model.direction)
    // LR is the only direction that may be switched. The callback redraws the chart as TB when
    // asked.
    return turnToFit(options) { down -> draw(model, config, options, if (down) "TB" else "LR") }
}

// Lays out and draws the graph in the given direction (LR, TB or BT).
private fun draw(model: GitModel, config: Map<String, Any?>, options: RenderOptions, direction: String): Rendered {
    val fontSize = options.fontSize ?: 16.0
    // Commit ids and tags use a font 0.75 times the base size, rounded. For example, 16 gives 12.
    val smallPx = (fontSize * 0.75).jsRound()
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0
    val showBranches = flag(config, "showBranches", true)
    val showCommitLabel = flag(config, "showCommitLabel", true)
    val rotate = flag(config, "rotateCommitLabel", true)
    val parallel = flag(config, "parallelCommits", false)
    val vertical = direction != "LR"
    val flip = direction == "BT" // BT: the commit axis runs upward

    fun px(m: Double, c: Double): Double = if (vertical) c else m
    // BT negates the axis position, so later commits go upward. The bounding box later shifts
    // everything back into view.
    fun py(m: Double, c: Double): Double = if (vertical) (if (flip) -m else m) else c
    fun point(m: Double, c: Double): String = "${num(px(m, c))},${num(py(m, c))}"

    // lane index by branch name
    val laneIndex = LinkedHashMap<String, Int>().also { map -> model.lanes.forEachIndexed { i, lane -> map[lane] = i } }
    val laneCount = model.lanes.size
    val labelPx = (fontSize * 0.875).jsRound()
    // With branches hidden, every lane label is empty, so lanes reserve no room for names.
    val laneLabels = model.lanes.map { plainLabel(if (showBranches) it else "", measurer, labelPx, 4000.0) }

    // each commit's label and tags, in sequence order
    val views = ArrayList<View>()
    val byId = LinkedHashMap<String, View>()
    for (commit in model.commits.values.sortedBy { it.seq }) {
        // Cherry-picks never get an id label. Merges get one only when their id was given
        // explicitly.
        val labelled = showCommitLabel && commit.type != commitType.CHERRY_PICK &&
            (commit.type != commitType.MERGE || commit.customId == true)
        val tagLines = ArrayList<Label>()
        for (tag in commit.tags) {
            val tagLine = plainLabel(tag, measurer, smallPx, 4000.0)
            // tags that lay out to nothing are skipped
            if (tagLine.lines.isNotEmpty()) tagLines += tagLine
        }
        val view = View(
            commit, views.size, laneIndex[commit.branch] ?: 0, 0.0,
            if (labelled) plainLabel(commit.id, measurer, smallPx, 4000.0) else null, tagLines,
        )
        views += view
        byId[commit.id] = view
    }

    // Per commit: its half-extent along the commit axis and the tag strip's half. Per lane: the
    // reach on either side of the line. No reach drops under the dot's radius.
    val commitHalf = DoubleArray(views.size)
    val tagHalf = DoubleArray(views.size)
    val low = DoubleArray(laneCount) { DOT }
    val high = DoubleArray(laneCount) { DOT }
    for (v in views) {
        val label = v.label
        val tags = v.tags
        var tagMain = 0.0
        var tagCross = 0.0
        for (tag in tags) {
            val w = tagWidth(tag)
            if (vertical) {
                tagMain = maxOf(tagMain, tag.height); tagCross += w + 4
            } else {
                tagMain = maxOf(tagMain, w); tagCross += tag.height + TAG_GAP / 2
            }
        }
        var labelMain = 0.0
        var labelCross = 0.0
        if (label != null && label.lines.isNotEmpty()) {
            if (rotate) {
                // A label tilted by 45° reaches (width + height)·sin45 across the lane. For
                // example, width 40 and height 12 give 3 + 0.707·52 ≈ 39.8.
                labelCross = 3 + HALF * (label.width + label.height)
            } else {
                labelMain = if (vertical) label.height else label.width
                labelCross = GAP - 2 + if (vertical) label.width else label.height
            }
        }
        // Along the axis a commit needs room for its dot, an unrotated label or its tag strip,
        // whichever is widest.
        commitHalf[v.index] = maxOf(DOT, labelMain / 2, tagMain / 2)
        tagHalf[v.index] = tagMain / 2 // the tags' strip only
        val tagSide = DOT + if (tags.isNotEmpty()) GAP - 2 + tagCross else 0.0
        val labelSide = DOT + labelCross
        // In vertical layouts labels sit on the low side and tags on the high side. In LR it is
        // the other way round.
        low[v.lane] = maxOf(low[v.lane], if (vertical) labelSide else tagSide)
        high[v.lane] = maxOf(high[v.lane], if (vertical) tagSide else labelSide)
    }

    // LR only: a tagged commit joined from a lower lane is pushed along, so the incoming curve
    // clears its tag strip.
    val surge = DoubleArray(views.size)
    if (!vertical) {
        for (v in views) {
            if (tagHalf[v.index] == 0.0) continue
            for (id in v.commit.parents) {
                val parent = byId[id] ?: continue
                // The push is half the tag strip plus 4. For example, tags 30 high in LR give a
                // tagHalf of 15, so the push is 19. That adds to CURVE in `space`, so the curve
                // ends before the strip starts.
                if (parent.lane < v.lane) surge[v.index] = tagHalf[v.index] + 4
            }
        }
    }
    // There are three floors: the minimum step, the two half-extents plus GAP, and, for a pushed
    // commit, the room for a full curve plus the push.
    fun space(p: Int, k: Int): Double = maxOf(
        STEP, commitHalf[p] + commitHalf[k] + GAP,
        if (surge[k] > 0.0) commitHalf[p] + CURVE + surge[k] else 0.0,
    )
    for (v in views) {
        if (!parallel) {
            // Sequential mode puts each commit one `space` after the commit before it, whatever
            // its lane. Two bare dots give maxOf(44, 7 + 7 + 8) = 44, so STEP decides.
            v.m = if (v.index == 0) 0.0 else views[v.index - 1].m + space(v.index - 1, v.index)
        } else {
            var at = 0.0
            for (id in v.commit.parents) {
                val parent = byId[id] ?: continue
                // Parallel mode places a commit one `space` past its furthest earlier parent. A
                // commit with no such parent sits at 0, so commits on different lanes can share a
                // position.
                if (parent.index < v.index) at = maxOf(at, parent.m + space(parent.index, v.index))
            }
            v.m = at
        }
    }
    var last = 0.0
    for (v in views) last = maxOf(last, v.m)

    // lane coordinates
    val cross = DoubleArray(laneCount)
    for (lane in 0 until laneCount) {
        val laneLabel = laneLabels[lane]
        // an empty branch name takes no room
        val reach = when {
            laneLabel.lines.isEmpty() -> 0.0
            vertical -> laneLabel.width / 2 + 8
            else -> laneLabel.height / 2 + 2
        }
        // Branch name tags sit on the lane line, so their half size widens both sides of the lane.
        low[lane] = maxOf(low[lane], reach)
        high[lane] = maxOf(high[lane], reach)
        // Lanes are spaced by the previous lane's far reach, this lane's near reach and GAP, but
        // never closer than LANE. Bare lanes give 7 + 7 + 8 = 22, so they land 44 apart.
        if (lane > 0) cross[lane] = cross[lane - 1] + maxOf(LANE, high[lane - 1] + low[lane] + GAP)
    }

    var minX = Double.POSITIVE_INFINITY
    var minY = Double.POSITIVE_INFINITY
    var maxX = Double.NEGATIVE_INFINITY
    var maxY = Double.NEGATIVE_INFINITY
    fun grow(x0: Double, y0: Double, x1: Double, y1: Double) {
        if (x0 < minX) minX = x0; if (y0 < minY) minY = y0
        if (x1 > maxX) maxX = x1; if (y1 > maxY) maxY = y1
    }

    // branch lanes: the dashed line and the filled name tag ahead of it
    var branchEls = ""
    for (lane in 0 until laneCount) {
        // With branches hidden, no lane lines or names are emitted at all.
        if (!showBranches) break
        val laneLabel = laneLabels[lane]
        val color = seriesColor(lane)
        val c = cross[lane]
        val w = laneLabel.width + 16
        val h = laneLabel.height + 4
        // The lane line starts at -TAIL when the name is empty. Otherwise it starts just ahead of
        // the name tag, which ends LABEL_GAP before position 0.
        val from = if (laneLabel.lines.isEmpty()) -TAIL else -LABEL_GAP - (if (vertical) h else w)
        val cx = px(from + (if (vertical) h else w) / 2, c)
        val cy = py(from + (if (vertical) h else w) / 2, c)
        // Only the line's two ends are added to the bounds. The name tag is added separately
        // below.
        grow(px(-TAIL, c), py(-TAIL, c), px(-TAIL, c), py(-TAIL, c))
        grow(px(last + TAIL, c), py(last + TAIL, c), px(last + TAIL, c), py(last + TAIL, c))
        branchEls += "<g class=\"pele-branch\" data-id=\"${escText(model.lanes[lane])}\">"
        branchEls += "<path class=\"pele-lane\" d=\"M${point(-TAIL, c)}L${point(last + TAIL, c)}\" " +
            "stroke=\"$color\" stroke-dasharray=\"2 4\"/>"
        if (laneLabel.lines.isNotEmpty()) {
            grow(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
            branchEls += "<rect x=\"${num(cx - w / 2)}\" y=\"${num(cy - h / 2)}\" " +
                "width=\"${num(w)}\" height=\"${num(h)}\" fill=\"$color\" style=\"rx:var(--_r)\"/>" +
                labelSvg(laneLabel, cx, cy, " class=\"pele-label\" fill=\"var(--_bg)\"")
        }
        branchEls += "</g>"
    }

    // Each lane's commit positions for the busy test; in parallel mode they are sorted first.
    val laneMs = Array(laneCount) { ArrayList<Double>() }
    for (v in views) laneMs[v.lane].add(v.m)
    if (parallel) for (ms in laneMs) ms.sortWith { p, q ->
        val diff = p - q
        // A NaN difference compares as equal, so the sort never sees an inconsistent ordering.
        if (diff.isNaN()) 0 else if (diff < 0.0) -1 else if (diff > 0.0) 1 else 0
    }
    // whether the lane has a commit strictly after `from` and before `to`
    fun busy(lane: Int, from: Double, to: Double): Boolean {
        val ms = laneMs[lane]
        var lo = 0
        var hi = ms.size
        // Binary search for the first position strictly greater than `from`. The lane is busy only
        // if that position also lies before `to`. This needs the lane's positions in ascending
        // order. In sequential mode they already are, because `m` never decreases along the
        // sequence.
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (ms[mid] <= from) lo = mid + 1 else hi = mid }
        return lo < ms.size && ms[lo] < to
    }

    // edges: a straight line within a lane, else a curve between lanes
    var curveEls = ""
    var straightEls = ""
    for (v in views) {
        val commit = v.commit
        val a = cross[v.lane]
        val m2 = v.m
        for (i in commit.parents.indices) {
            val parent = byId[commit.parents[i]] ?: continue
            // A commit listed as its own parent gets no edge.
            if (parent === v) continue
            val b = cross[parent.lane]
            val m1 = parent.m
            if (parent.lane == v.lane) { // same lane: a straight line
                straightEls += "<path class=\"pele-edge\" d=\"M${point(m1, a)}L${point(m2, a)}\" " +
                    "stroke=\"${seriesColor(v.lane)}\"/>"
                continue
            }
            // Only the second or later parent of a merge counts as a merge edge. Any other extra
            // parent is drawn as a cherry-pick.
            val merged = i > 0 && commit.type == commitType.MERGE
            val cherry = i > 0 && !merged
            var d = "M${point(m1, b)}"
            // This happens in parallel mode when a parent lands at or after its child. A symmetric
            // S-curve is used, because the forward curve would have negative length.
            if (m2 <= m1) { // the target sits at or before its parent
                val mid = (m1 + m2) / 2
                d += "C${point(mid, b)} ${point(mid, a)} ${point(m2, a)}"
            } else if (merged || busy(v.lane, m1, m2)) {
                // Run along the parent's lane, or beside the target lane's band when the way is
                // busy, then curve into the target.
                val curveTo = if (parent.lane < v.lane && m2 - surge[v.index] > m1) m2 - surge[v.index] else m2
                var s = minOf(CURVE, curveTo - m1)
                var y = b
                // A merge whose parent lane is clear keeps `y = b` and runs along the parent's own
                // lane.
                if (!merged || busy(parent.lane, m1, m2)) {
                    // The detour runs 4 px outside the target lane's reach, on the side facing the
                    // parent lane. This keeps it clear of the labels and tags drawn on that lane.
                    y = if (b > a) a + high[v.lane] + 4.0 else a - low[v.lane] - 4.0
                    // Halving the length leaves room for two curves, one out to the detour line
                    // and one into the target lane.
                    s = minOf(CURVE, (curveTo - m1) / 2)
                    d += "C${point(m1 + s / 2, b)} ${point(m1 + s / 2, y)} ${point(m1 + s, y)}"
                }
                d += "L${point(curveTo - s, y)}" +
                    "C${point(curveTo - s / 2, y)} ${point(curveTo - s / 2, a)} ${point(curveTo, a)}"
                if (curveTo < m2) d += "L${point(m2, a)}"
            } else { // free way: curve onto the target lane, then follow it
                val s = minOf(CURVE, m2 - m1)
                d += "C${point(m1 + s / 2, b)} ${point(m1 + s / 2, a)} ${point(m1 + s, a)}" +
                    "L${point(m2, a)}"
            }
            val cls = when {
                merged -> "pele-edge pele-edge-merge"
                cherry -> "pele-edge pele-edge-cherry-pick"
                else -> "pele-edge"
            }
            val dash = if (cherry) " stroke-dasharray=\"4 3\"" else ""
            curveEls += "<path class=\"$cls\" d=\"$d\" " +
                "stroke=\"${seriesColor(if (merged) parent.lane else v.lane)}\"$dash/>"
        }
    }
    // Curves come first in the output, so the same-lane straight lines are drawn over them.
    val edges = curveEls + straightEls

    // commits: the symbol, the id label, then the tags stacked outward
    var commitEls = ""
    for (v in views) {
        val commit = v.commit
        val label = v.label
        val tags = v.tags
        val a = v.m
        val x = px(a, cross[v.lane])
        val y = py(a, cross[v.lane])
        // A custom type changes only the drawn mark and class. Layout and edge rules still follow
        // `commit.type`.
        val type = commit.customType ?: commit.type
        grow(x - DOT - 1, y - DOT - 1, x + DOT + 1, y + DOT + 1)
        // The message becomes a hover title only for the first three types, and only when it is
        // not empty.
        val title = if (commit.type < commitType.MERGE && commit.message != "")
            "<title>${escText(commit.message)}</title>" else ""
        var el = title + symbol(type, x, y, seriesColor(v.lane))
        if (label != null && label.lines.isNotEmpty()) {
            val lw = label.width
            val lh = label.height
            if (rotate) {
                // tilted by 45 degrees, the other way round on BT
                val half = HALF * lh / 2
                val tx = if (vertical) x - DOT - 3 - half else x + 3
                val ty = if (vertical) y else y + DOT + 3 + half
                val fwd = HALF * lw + half
                // The tilted bounds are flipped for BT, because the rotation direction is reversed
                // there.
                grow(tx - fwd, if (flip) ty - fwd else ty - half, tx + half, if (flip) ty + half else ty + fwd)
                val deg = if (flip) 45 else -45
                el += "<g class=\"pele-commit-label\" transform=\"rotate($deg ${num(tx)} ${num(ty)})\">" +
                    commitBack(lw, lh, tx - lw / 2, ty) + labelSvg(label, tx - lw / 2, ty, "") + "</g>"
            } else {
                val tx = if (vertical) x - DOT - 6 - lw / 2 else x
                val ty = if (vertical) y else y + DOT + 6 + lh / 2
                grow(tx - lw / 2, ty - lh / 2, tx + lw / 2, ty + lh / 2)
                el += "<g class=\"pele-commit-label\">" + commitBack(lw, lh, tx, ty) +
                    labelSvg(label, tx, ty, "") + "</g>"
            }
        }
        var off = DOT + TAG_GAP
        // vertical stacks the tags first to last, LR last to first
        for (i in if (vertical) tags.indices else tags.indices.reversed()) {
            val tag = tags[i]
            val w = tagWidth(tag)
            val h = tag.height
            val bx = if (vertical) x + off else x - w / 2
            val by = if (vertical) y else y - off - h / 2
            off += if (vertical) w + 4 else h + TAG_GAP / 2
            grow(bx, by - h / 2, bx + w, by + h / 2)
            el += "<g class=\"pele-tag\">" +
                "<path d=\"M${num(bx)},${num(by)}L${num(bx + NOTCH)},${num(by - h / 2)}" +
                    "H${num(bx + w)}V${num(by + h / 2)}H${num(bx + NOTCH)}Z\" " +
                    "fill=\"var(--_s)\" stroke=\"var(--_b)\" stroke-linejoin=\"round\"/>" +
                "<circle cx=\"${num(bx + NOTCH)}\" cy=\"${num(by)}\" r=\"1.5\" fill=\"var(--_b)\"/>" +
                labelSvg(tag, bx + NOTCH + 2 * 2 + tag.width / 2, by, " fill=\"var(--_fg)\"") +
                "</g>"
        }
        // a merge drawn with a custom type keeps a merge class
        val mergeClass = if (commit.type == commitType.MERGE && type != commitType.MERGE) " pele-commit-merge" else ""
        // A type outside the known list gets the normal class.
        commitEls += "<g class=\"pele-commit pele-commit-${CLASSES.getOrElse(type) { "normal" }}$mergeClass\" " +
            "data-id=\"${escText(commit.id)}\">$el</g>"
    }

    // When nothing was drawn, the bounds would stay infinite. Anchoring them at the origin keeps
    // the size finite.
    if (minX > maxX) grow(0.0, 0.0, 0.0, 0.0)
    val titleLabel = layoutLabel(
        model.title, false, measurer,
        fontSize, 4000.0, 1,
    )
    // The title takes room only if it has height, plus a 16 px gap below it.
    val titleShift = if (titleLabel.height > 0) titleLabel.height + 16 else 0.0
    val width = ceil(maxOf(maxX - minX, titleLabel.width) + 2 * pad)
    val height = ceil(maxY - minY + titleShift + 2 * pad)
    // When the title is wider than the artwork, half the extra width is added so the graph sits
    // centred under it.
    val tx = pad - minX + (maxOf(maxX - minX, titleLabel.width) - (maxX - minX)) / 2 // centre the artwork
    val ty = pad + titleShift - minY

    val titleEl = labelSvg(
        titleLabel, width / 2, pad + titleLabel.height / 2,
        " class=\"pele-title\" font-weight=\"var(--_tw)\"",
    )
    val content = titleEl + "<g transform=\"translate(${num(tx)},${num(ty)})\">" +
        (if (branchEls != "") "<g class=\"pele-branches\" fill=\"none\" " +
            "font-size=\"${labelPx.jsStr()}\">$branchEls</g>" else "") +
        (if (edges == "") "" else
            "<g class=\"pele-edges\" fill=\"none\" stroke-width=\"2\" stroke-linecap=\"round\">$edges</g>") +
        (if (commitEls != "") "<g class=\"pele-commits\" " +
            "font-size=\"${smallPx.jsStr()}\" fill=\"var(--_m)\">$commitEls</g>" else "") +
        "</g>"
    return Rendered(svgDocument("gitGraph", width, height, fontSize, options, model, content), width, height, ArrayList())
}

// the background plate behind a commit label
private fun commitBack(w: Double, h: Double, cx: Double, cy: Double): String =
    "<rect x=\"${num(cx - w / 2 - 2)}\" y=\"${num(cy - h / 2 + 2)}\" " +
        "width=\"${num(w + 2 * 2)}\" height=\"${num(h - 2 * 2)}\" rx=\"3\" fill=\"var(--_bg)\"/>"
