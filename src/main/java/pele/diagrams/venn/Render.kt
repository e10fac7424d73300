package pele.diagrams.venn

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import pele.RenderOptions
import pele.Rendered
import pele.js.JsRegExp
import pele.js.jsRound
import pele.js.jsStr
import pele.js.jsonStringify
import pele.svg.Acc
import pele.svg.ResolvedStyle
import pele.svg.escText
import pele.svg.ink
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.resolveStyle
import pele.svg.seriesColor
import pele.svg.svgDocument
import pele.text.defaultMeasurer
import pele.text.layoutLabel

// Render a VennModel to an SVG Rendered result.

private const val RADIUS = 100.0
private const val MAX_GROWTH = 1.6
private val NO_STYLE = resolveStyle(emptyList())
private val RE_FILL_OPACITY = JsRegExp("[\";]fill-opacity:")

/**
 * A single id is its own key so a one-set region and its circle share a key; several ids are
 * joined as JSON so order matters and ids holding commas cannot collide.
 */
private fun keyOf(ids: List<String>): String = if (ids.size == 1) ids[0] else jsonStringify(ids)

fun renderVenn(model: VennModel, @Suppress("UNUSED_PARAMETER") _config: Map<String, Any?>, options: RenderOptions): Rendered {
    val fs = options.fontSize ?: 16.0
    val smallFs = jsRound(fs * 0.875)
    val textFs = jsRound(fs * 0.8125)
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0

    val circles = layoutCircles(model.subsets)
    val cIndex = HashMap<String, Int>()
    circles.forEachIndexed { i, c -> cIndex[c.id] = i }

    // Declared styles merged per target key; later declarations win.
    val styleByKey = LinkedHashMap<String, LinkedHashMap<String, String>>()
    for (st in model.styles) {
        val k = keyOf(st.targets)
        val m = styleByKey.getOrPut(k) { LinkedHashMap() }
        for ((p, v) in st.styles) m[p] = v
    }

    val overlapping = Array(circles.size) { mutableListOf<Int>() }
    for (a in circles.indices) for (b in a + 1 until circles.size) {
        val d = hypot(circles[a].x - circles[b].x, circles[a].y - circles[b].y)
        if (d < circles[a].r + circles[b].r) { overlapping[a].add(b); overlapping[b].add(a) }
    }

    // One region per stated subset; its label block sits at a free spot inside all of its sets.
    val area = LinkedHashMap<String, VennSubset>()
    // A later subset with the same set list replaces an earlier one but keeps the earlier position
    // in iteration order.
    for (s in model.subsets) area[keyOf(s.sets)] = s
    val regionMap = LinkedHashMap<String, Region>()
    for ((key, s) in area) {
        val sets = s.sets.distinct()
        // Every named set must have a circle from layoutCircles; an unknown id throws here.
        val inside = sets.map { cIndex[it]!! }
        val insideSet = inside.toSet()
        // The smallest containing circle bounds the region, so only sets it overlaps can cut into
        // the label spot.
        val smallest = inside.reduce { a, b -> if (circles[b].r < circles[a].r) b else a }
        val st = styleOf(styleByKey, key)
        val labelText = s.label ?: if (s.sets.size == 1) s.sets[0] else null
        // Bit 1 marks bold and bit 2 italic, e.g. a bold italic style gives 3.
        val lbase = (if (st.bold) 1 else 0) or (if (st.italic) 2 else 0)
        // Sets already containing the region are not blockers; only overlapping outsiders are.
        var blockers = overlapping[smallest].filter { it !in insideSet }
        var spot = findSpot(circles, inside, blockers)
        // A spot pressed close to an overlapping set's edge is retried against the
        // containing sets only; such a region counts as lying across other sets.
        val boundaryMiss = blockers.isNotEmpty() && spot.margin < circles[smallest].r * 0.2
        if (boundaryMiss) {
            blockers = emptyList()
            spot = findSpot(circles, inside, blockers)
        }
        val r = Region(sets, inside, spot, ArrayList(), st, boundaryMiss)
        if (!labelText.isNullOrEmpty()) {
            // Single-set labels render at the diagram fontSize, multi-set smaller.
            val lsize = if (sets.size == 1) fs else smallFs
            val lab = layoutLabel(labelText, false, measurer, lsize, 4000.0, lbase)
            r.lines.add(Line(null, labelText, lsize, lbase, lab))
        }
        regionMap[key] = r
    }
    // textNodes — placed into their region's label block below the set label
    for (node in model.textNodes) {
        val txt = node.label ?: node.id
        val r = regionMap[keyOf(node.sets)]
        r?.lines?.add(Line(node.id, txt, textFs, 0, layoutLabel(txt, false, measurer, textFs, 4000.0)))
    }

    // Scale the pack to the fixed radius, then grow (up to MAX_GROWTH) if a label
    // outgrows its free region.
    val maxR0 = circles.maxOfOrNull { it.r } ?: 0.0
    var scale = if (maxR0 > 0.0) RADIUS / maxR0 else 1.0
    var grow = 1.0
    for (r in regionMap.values) {
        if (r.spot.margin <= 0.0) continue
        var lw = 0.0
        var lh = 0.0
        for (l in r.lines) {
            lw = max(lw, l.label.width)
            lh += l.label.height
        }
        // Growth compares half the label block's diagonal plus 4 against the scaled margin, e.g. a
        // 120 by 50 block needs 69 and a margin of 40 at scale 1 asks 1.725, capped at 1.6.
        grow = max(grow, min((hypot(lw, lh) / 2 + 4) / (r.spot.margin * scale), MAX_GROWTH))
    }
    scale *= grow
    for (r in regionMap.values) {
        // The wrap width is nearly the spot's diameter at the final scale but never below 72, so
        // tight regions still wrap to readable lines.
        val allowed = max(r.spot.margin * scale * 1.8, 72.0)
        for (l in r.lines) if (l.label.width > allowed) {
            l.label = layoutLabel(l.raw, false, measurer, l.size, allowed, l.base)
        }
    }

    var minX = Double.POSITIVE_INFINITY
    var minY = Double.POSITIVE_INFINITY
    var maxX = Double.NEGATIVE_INFINITY
    var maxY = Double.NEGATIVE_INFINITY
    for (c in circles) {
        // Bounds are taken in scaled units so labels, measured in pixels, can be added below
        // without conversion.
        minX = min(minX, (c.x - c.r) * scale); minY = min(minY, (c.y - c.r) * scale)
        maxX = max(maxX, (c.x + c.r) * scale); maxY = max(maxY, (c.y + c.r) * scale)
    }
    for (r in regionMap.values) {
        var lw = 0.0; var lh = 0.0
        for (l in r.lines) { lw = max(lw, l.label.width); lh += l.label.height }
        val sx = r.spot.x * scale; val sy = r.spot.y * scale
        minX = min(minX, sx - lw / 2); maxX = max(maxX, sx + lw / 2)
        minY = min(minY, sy - lh / 2); maxY = max(maxY, sy + lh / 2)
    }
    // With no circles the infinities would leak into width and height, so the box collapses to the
    // origin.
    if (circles.isEmpty()) { minX = 0.0; minY = 0.0; maxX = 0.0; maxY = 0.0 }
    val rawTitle = model.title
    val title = layoutLabel(if (!rawTitle.isNullOrEmpty()) normalizeText(rawTitle) else rawTitle, false, measurer, fs, 4000.0, 1)
    val titleBlock = if (title.height > 0) title.height + 12 else 0.0
    val contentW = max(maxX - minX, title.width)
    // When the title is wider than the circles, the drawing is shifted right by half the
    // difference to stay centred.
    val offX = pad + (contentW - (maxX - minX)) / 2 - minX
    val offY = pad + titleBlock - minY
    val width = ceil(contentW + 2 * pad)
    val height = ceil((maxY - minY) + titleBlock + 2 * pad)

    val cs = circles.map { Circle(it.id, it.x * scale + offX, it.y * scale + offY, it.r * scale) }

    // Single-set circles, in definition order, each with its own style/colour.
    val setInner = cs.mapIndexed { i, c ->
        val color = seriesColor(i)
        val st = regionMap[c.id]?.style ?: NO_STYLE
        "<circle class=\"pele-venn-set\" data-id=\"${escText(c.id)}\" cx=\"${num(c.x)}\" cy=\"${num(c.y)}\" r=\"${num(c.r)}\"" +
            " fill=\"$color\" fill-opacity=\"0.2\" stroke=\"$color\"${st.shape}/>"
    }.joinToString("")

    // Styled overlap regions, drawn above the circles.
    val painted = regionMap.values.filter { it.sets.size > 1 && it.style.shape != "" }
    val overlapsSb = StringBuilder()
    for (key in regionMap.keys) {
        val r = regionMap[key]!!
        val aid = escText(r.sets.joinToString("|"))
        if (r.sets.size > 1 && r.style.shape != "") {
            val inside = r.inside.map { cs[it] }
            val d = regionPath(inside, ::num)
            // An empty path means no drawable intersection, so no element is written.
            if (d != "") overlapsSb.append("<path class=\"pele-venn-overlap\" data-id=\"$aid\" d=\"$d\" fill=\"none\"${r.style.shape}/>")
        }
    }

    // Region labels; each block is centred vertically on the region's spot.
    var labelsInner = ""
    for (key in regionMap.keys) {
        val r = regionMap[key]!!
        // A region without label height gets no label group.
        if (r.lines.sumOf { it.label.height } == 0.0) continue
        val aid = escText(r.sets.joinToString("|"))
        val sx = r.spot.x * scale + offX
        var y = r.spot.y * scale + offY
        var totalH = 0.0
        for (l in r.lines) totalH += l.label.height
        // Starting half the block height above the spot centres the stacked lines on it.
        y -= totalH / 2
        val fill = under(painted, r)
        val sb = StringBuilder()
        for (l in r.lines) {
            // A text node takes the style declared under its own id, not the region's.
            val own = if (l.id == null) r.style.text else styleOf(styleByKey, l.id).text
            val color = ink(fill, own)
            // The set label omits font-size when it matches the document size, since the root
            // already sets it.
            val attrs = if (l.id == null) " class=\"pele-label\"${if (l.size != fs) " font-size=\"${jsStr(l.size)}\"" else ""}${if (!color.isNullOrEmpty()) " fill=\"$color\"" else ""}$own"
                else " class=\"pele-venn-text\" data-id=\"${escText(l.id)}\" font-size=\"${jsStr(textFs)}\" fill=\"${color ?: "var(--_m)"}\"$own"
            sb.append(labelSvg(l.label, sx, y + l.label.height / 2, attrs))
            y += l.label.height
        }
        labelsInner += "<g class=\"pele-venn-region\" data-id=\"$aid\">$sb</g>"
    }

    // Layer order: circles, then overlap fills, then labels.
    val inner = labelSvg(title, width / 2, pad + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
        "<g class=\"pele-venn-sets\">" + setInner + "</g>" +
        (if (overlapsSb.isNotEmpty()) "<g class=\"pele-venn-overlaps\">$overlapsSb</g>" else "") +
        (if (labelsInner.isNotEmpty()) "<g class=\"pele-venn-labels\">$labelsInner</g>" else "")

    val svg = svgDocument("venn", width, height, fs, options, Acc(), inner)
    return Rendered(svg, width, height, mutableListOf())
}

// Resolve a region's or text node's declared style; NO_STYLE when none is declared.
private fun styleOf(styleByKey: LinkedHashMap<String, LinkedHashMap<String, String>>, key: String): ResolvedStyle {
    val m = styleByKey[key] ?: return NO_STYLE
    return resolveStyle(m.map { (p, v) -> "$p:$v" })
}

// The shape attributes painted under a region's text: its own for a single set
// carrying a fill-opacity, replaced by the last painted overlap whose sets all lie
// within the region. Regions lying across other sets get none.
private fun under(painted: List<Region>, r: Region): String {
    // A region lying across other sets has no single fill behind it, so text colour is not derived
    // from any.
    if (r.across) return ""
    var under = if (r.sets.size == 1 && RE_FILL_OPACITY.test(r.style.shape)) r.style.shape else ""
    for (x in painted) {
        // Later painted regions win, so a region's label picks the overlap style declared last
        // among those inside it.
        if (x.sets.all { it in r.sets }) { under = x.style.shape }
    }
    return under
}
