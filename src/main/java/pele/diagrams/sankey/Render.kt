/*
 * Turns a sankey model into an SVG document whose width can be fitted to the available space.
 * renderSankey reads the "sankey" config map and hands draw to fitWidth as a callback. draw lays
 * the graph out with layoutSankey, and lays it out a second time with smaller labels if the
 * fullest layer is crowded. It then places one label per node, moves labels that overlap, and
 * builds the link paths, with optional shared gradient definitions. Finally it shifts everything
 * so labels that run past the chart edges, and the title, fit inside the padding.
 */
package pele.diagrams.sankey

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.fitWidth
import pele.diagrams.common.titleRoom
import pele.js.charCodeAt
import pele.js.jsEntries
import pele.js.jsImul
import pele.js.jsRound
import pele.js.jsStr
import pele.js.JsRegExp
import pele.js.toUint32
import pele.svg.esc
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.resolveStyle
import pele.svg.seriesColor
import pele.svg.svgDocument
import pele.text.decodeEntities
import pele.text.defaultMeasurer
import pele.text.layoutLabel

/**
 * Distance between a bar edge and its label, also used as the clearance kept between labels and
 * bars in the overlap tests.
 */
private const val LABEL_GAP = 6.0
/**
 * Extra node padding added when values are shown, so each value has room beside its node.
 */
private const val VALUE_GAP = 15.0
/** Label size is capped so each node of the fullest layer has this many label sizes of room. */
private const val LABEL_ROOM = 1.8
// Above this many nodes the label collision search is skipped.
private const val CAREFUL = 300

/**
 * Only Map instances count as option records; anything else makes callers fall back to defaults.
 */
private fun isRecord(value: Any?): Boolean = value is Map<*, *>

private fun numberOption(
    conf: Map<*, *>,
    key: String,
    fallback: Double,
    min: Double,
    max: Double,
): Double {
    // Only a Double that is at least min is accepted, and it is clamped down to max; NaN,
    // integers, strings and values below min give the fallback. For example width 20000.0 becomes
    // 10000.0, and 0.5 against min 1.0 gives 600.0.
    val value = conf[key]
    return if (value is Double && value >= min) minOf(value, max) else fallback
}

/** A string-like option: strings pass through; finite numbers are stringified, as String(x); anything else is empty. */
private fun textOption(conf: Map<*, *>, key: String): String {
    val value = conf[key]
    return when (value) {
        is String -> value
        is Double -> if (abs(value) <= Double.MAX_VALUE) jsStr(value) else ""
        else -> ""
    }
}

/** Rounds to 2 decimal places; large totals pass through unrounded. */
private fun rounded(value: Double): Double =
    if (abs(value) < 1e15) jsRound(value * 100) / 100 else value

// A fill style attribute for a color option, or empty when the option isn't a string.
private fun fillStyle(color: Any?): String {
    // Non-string colors give an empty result, so callers can use isNotEmpty to tell whether a
    // custom style applies.
    if (color !is String) return ""
    return resolveStyle(listOf("fill:$color")).shape
}

/**
 * config["sankey"] is used only when it is a map; the natural width defaults to 600 within
 * 1..10000 and is passed on with the fitted width so draw can scale the label size.
 */
fun renderSankey(model: SankeyModel, config: Map<String, Any?>, options: RenderOptions): Rendered {
    val conf = if (isRecord(config["sankey"])) config["sankey"] as Map<*, *> else emptyMap<String, Any>()
    val natural = numberOption(conf, "width", 600.0, 1.0, 10000.0)
    return fitWidth(options, natural, 160.0) { width, _ ->
        draw(model, conf, options, width, natural)
    }
}

/**
 * RE_NODE_FILL pulls the color back out of a custom style attribute; RE_ID_PREFIX needs at least
 * one word or hyphen character.
 */
private val RE_NODE_FILL = JsRegExp("^ style=\"fill:(.*);\"$")
private val RE_ID_PREFIX = JsRegExp("^[\\w-]+$")
// FNV-1a and djb2 hashes of the text, joined in base 36: the same content always gets the same id.
private fun contentId(text: String): String {
    var a = 0x811c9dc5.toInt()
    var b = 5381
    for (i in text.indices) {
        val c = text.charCodeAt(i)
        // jsImul keeps the 32-bit wraparound multiply, and toUint32 makes both hashes non-negative
        // before base-36 formatting.
        a = jsImul(a xor c, 0x01000193)
        b = jsImul(b, 33) + c
    }
    return a.toUint32().toLong().toString(36) + b.toUint32().toLong().toString(36)
}

private fun draw(
    model: SankeyModel,
    conf: Map<*, *>,
    options: RenderOptions,
    chartWidth: Double,
    natural: Double,
): Rendered {
    val size = options.fontSize ?: 16.0
    val least = jsRound(size * 0.625)
    // Worked example: font 16, chart width 300 and natural width 600 give 16 × 0.875 × 0.5 = 7,
    // raised to the floor least = 10.
    var small = max(least, jsRound(size * 0.875 * min(1.0, chartWidth / natural)))
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0
    val chartHeight = numberOption(conf, "height", 400.0, 1.0, 10000.0)
    // A bar is never wider than the chart itself.
    val nodeWidth = min(numberOption(conf, "nodeWidth", 10.0, 1.0, 200.0), chartWidth)
    // Values are shown unless the option is exactly false.
    val showValues = conf["showValues"] != false
    val prefix = decodeEntities(textOption(conf, "prefix"))
    val suffix = decodeEntities(textOption(conf, "suffix"))
    val outlined = conf["labelStyle"] == "outlined"
    val alignment = when (conf["nodeAlignment"]) {
        "left", "right", "center" -> conf["nodeAlignment"] as String
        else -> "justify"
    }
    // Any string is kept here; "source", "target" and "gradient" are handled as keywords where
    // links are drawn, and other strings become a fixed fill.
    val linkColor = if (conf["linkColor"] is String) conf["linkColor"] as String else "gradient"
    // Node padding grows by VALUE_GAP when values are shown, and labelHeight is 1.15 times the
    // label size, so the layout depends on the label size chosen.
    fun lay(labelSize: Double) = layoutSankey(
        model,
        LayoutOptions(
            width = chartWidth,
            height = chartHeight,
            nodeWidth = nodeWidth,
            nodePadding = numberOption(conf, "nodePadding", 12.0, 0.0, 200.0) + (if (showValues) VALUE_GAP else 0.0),
            labelHeight = labelSize * 1.15,
            alignment = alignment,
        ),
    )
    var layout = lay(small)
    // Shrink the labels when the fullest layer leaves too little room per node, and lay out again.
    val rows = HashMap<Int, Int>()
    // Starting at 1 keeps the division below finite even when there are no nodes.
    var fullest = 1
    for (node in layout.nodes) {
        val count = (rows[node.layer] ?: 0) + 1
        rows[node.layer] = count
        if (count > fullest) fullest = count
    }
    // Example: height 400 with 20 nodes in one layer gives round(400 / 20 / 1.8) = 11; if small
    // was 14 it drops to 11 and the graph is laid out again, but never below least.
    val crowded = max(least, jsRound(chartHeight / fullest / LABEL_ROOM))
    if (crowded < small) {
        small = crowded
        layout = lay(small)
    }
    val nodes = layout.nodes
    val links = layout.links
    val customColors = HashMap<String, String>()
    val colorsOption = conf["nodeColors"]
    if (isRecord(colorsOption)) {
        for ((id, color0) in jsEntries(colorsOption as Map<String, Any?>)) {
            val s = fillStyle(color0)
            if (s.isNotEmpty()) customColors[id] = s
        }
    }
    // Layout node i is looked up as model node i, so both lists must share their order.
    fun nodeStyle(i: Int): String = customColors[model.nodes[i].id] ?: ""
    // The node's custom fill color if it has one, else its series color.
    fun nodeColor(i: Int): String = (RE_NODE_FILL.exec(nodeStyle(i))?.get(1)) ?: seriesColor(i)

    // Layer of the largest node: outlined labels go after their bars from this layer on.
    var central = 0
    // Only a strictly larger value wins, so on ties the first node found sets the layer.
    var most = 0.0
    for (node in nodes) {
        if (node.value > most) {
            most = node.value
            central = node.layer
        }
    }
    // Bounds of the drawing, widened by labels that overrun the chart edges.
    var minX = 0.0
    // Bounds start as the chart rectangle and only grow.
    var maxX = chartWidth
    var minY = 0.0
    var maxY = chartHeight
    // Labels widths pair up with nodes in the same order.
    val labels = ArrayList<LabelBox>(nodes.size)
    for ((index, node) in nodes.withIndex()) {
        val name = decodeEntities(model.nodes[index].id)
        val value = if (showValues) prefix + jsStr(rounded(node.value)) + suffix else ""
        val shown = if (value.isNotEmpty()) "$name $value" else name
        val width = measurer.width(shown, small, 0)
        // For example, with width 600 and no outline, a node at x = 100 puts its label after the
        // bar, starting at 100 + nodeWidth + 6.
        val after = if (outlined) node.layer >= central else node.x < chartWidth / 2
        val x = if (after) node.x + nodeWidth + LABEL_GAP else node.x - LABEL_GAP
        val y = node.y + node.height / 2
        minX = min(minX, if (after) x else x - width)
        maxX = max(maxX, if (after) x + width else x)
        minY = min(minY, y - small * 0.75)
        maxY = max(maxY, y + small * 0.75)
        // A label before its bar ends at x, so its stored left edge is x − width.
        labels.add(LabelBox(value, width, after, if (after) x else x - width, y))
    }
    // Labels indexed by line band, each also filed under the two bands either side, for quick overlap checks.
    val bySlot = HashMap<Double, ArrayList<LabelBox>>()
    if (nodes.size <= CAREFUL) {
        for (label in labels) {
            // Bands are 1.5 label sizes tall. Example: small 10 and y 47 give band 3, so the label
            // is filed under bands 1 to 5 and a lookup by one band finds labels up to two bands
            // away.
            val band = floor(label.y / (small * 1.5))
            listOf(band - 2, band - 1, band, band + 1, band + 2).forEach { key ->
                val slot = key + 0.0
                bySlot[slot]?.add(label) ?: run { bySlot[slot] = arrayListOf(label) }
            }
        }
    }
    var labelsOut = ""
    var nodesOut = ""
    for ((index, node) in nodes.withIndex()) {
        val id = model.nodes[index].id
        val name = decodeEntities(id)
        // Bars are at least 1 tall so zero-value nodes stay visible; corners round by at most 2
        // and never more than half the height.
        val height = max(node.height, 1.0)
        nodesOut += "<rect class=\"pele-sankey-node\" data-id=\"${escText(id)}\" x=\"${num(node.x)}\" y=\"${num(node.y)}\" width=\"${num(nodeWidth)}\" height=\"${num(height)}\" rx=\"${num(min(2.0, height / 2))}\" fill=\"${seriesColor(index)}\"${nodeStyle(index)}/>"
        val label = labels[index]
        // An overlapping label tries the same line, then one line up or down, on either side of its bar, and takes the first spot that fits.
        fun overlapsLabel(left: Double, y: Double): Boolean =
            bySlot[floor(y / (small * 1.5)) + 0.0]?.any {
                // The identity test skips the label itself; a clash needs less than 1.5 label
                // sizes vertically and horizontal boxes closer than LABEL_GAP.
                it !== label &&
                    abs(it.y - y) < small * 1.5 &&
                    left < it.left + it.width + LABEL_GAP &&
                    left + label.width > it.left - LABEL_GAP
            } ?: false
        // The search runs only when the first spot clashes and the node count is within CAREFUL,
        // which is also the only case where bySlot is filled.
        if (nodes.size <= CAREFUL && overlapsLabel(label.left, label.y)) {
            // The order is same line, one line up, then one line down, each trying the current
            // side before the other.
            search@ for (dy in listOf(0.0, -(small * 1.5), small * 1.5)) {
                for (after in listOf(label.after, !label.after)) {
                    val left = if (after) node.x + nodeWidth + LABEL_GAP else node.x - LABEL_GAP - label.width
                    val y = label.y + dy
                    if (overlapsLabel(left, y)) continue
                    // Candidates must stay within the bounds already measured, so moving a label
                    // never enlarges the drawing.
                    if (left < minX || left + label.width > maxX) continue
                    if (y - small * 0.75 < minY || y + small * 0.75 > maxY) continue
                    var blocked = false
                    for ((other, bar) in nodes.withIndex()) {
                        if (other == index) continue
                        if (left < bar.x + nodeWidth + LABEL_GAP && left + label.width > bar.x - LABEL_GAP && y - small * 0.75 < bar.y + bar.height && y + small * 0.75 > bar.y) {
                            blocked = true
                            break
                        }
                    }
                    if (blocked) continue
                    // reject spots at least as near another bar in the same column as the label's own node
                    val own = max(0.0, max(node.y - y, y - (node.y + node.height)))
                    for ((other, bar) in nodes.withIndex()) {
                        if (other == index || bar.x != node.x) continue
                        if (max(0.0, max(bar.y - y, y - (bar.y + bar.height))) <= own) {
                            blocked = true
                            break
                        }
                    }
                    if (blocked) continue
                    // Updating the shared LabelBox lets later labels test against the new spot.
                    label.left = left
                    label.y = y
                    label.after = after
                    break@search
                }
            }
        }
        // Outlined labels draw a background-colored stroke copy under the text.
        val value = label.value
        val after = label.after
        val y = label.y
        val x = if (after) node.x + nodeWidth + LABEL_GAP else node.x - LABEL_GAP
        // The baseline sits 0.35 label sizes below the label's line, and the anchor makes labels
        // before a bar end at x.
        val position = " x=\"${num(x)}\" y=\"${num(y + small * 0.35)}\" text-anchor=\"${if (after) "start" else "end"}\""
        val text = esc(name) + (if (value.isNotEmpty()) " <tspan class=\"pele-sankey-value\" fill=\"var(--_m)\">${esc(value)}</tspan>" else "")
        labelsOut += "<g class=\"pele-label\" data-id=\"${escText(id)}\">" +
                (if (outlined) "<text$position fill=\"none\" stroke=\"var(--_bg)\" stroke-width=\"3\" stroke-linejoin=\"round\">${esc(name)}${if (value.isNotEmpty()) " " + esc(value) else ""}</text>" else "") +
                "<text$position>$text</text></g>"
    }
    // A fixed fill applies only to a custom color string, not to the three keywords.
    val fixed = if (linkColor == "source" || linkColor == "target" || linkColor == "gradient") "" else fillStyle(linkColor)
    val idPrefix = options.idPrefix ?: ""
    // A missing prefix fails the pattern, since it needs at least one character, and links then
    // use solid node colors.
    val gradient = linkColor == "gradient" && RE_ID_PREFIX.test(idPrefix)
    // ids content-derived, deduped:
    // rendering the same chart twice mints the same ids
    val gradients = LinkedHashMap<String, String>()
    var linksOut = ""
    for (link in links) {
        // Links take the target's color only for "target"; every other setting uses the source.
        val end = if (linkColor == "target") link.target else link.source
        val half = max(link.thickness, 1.0) / 2
        val x0 = nodes[link.source].x + nodeWidth
        val x1 = nodes[link.target].x
        var target = "fill=\"${seriesColor(end)}\"" + (if (fixed.isNotEmpty()) fixed else nodeStyle(end))
        if (gradient) {
            val coords = """x1="${num(x0)}" x2="${num(x1)}"><stop offset="0" stop-color="${nodeColor(link.source)}"/><stop offset="1" stop-color="${nodeColor(link.target)}"/>"""
            // Identical coordinates and colors hash to the same id, so the map stores a single
            // definition for them.
            val id = idPrefix + "-sankey-" + contentId(coords)
            gradients[id] = """<linearGradient id="$id" gradientUnits="userSpaceOnUse" $coords</linearGradient>"""
            // The color after the url is the fill used if the gradient can't be found.
            target = "fill=\"url(#$id) ${nodeColor(link.source)}\""
        }
        // Both control points of each curve share the middle x, giving a horizontal S between the
        // top and bottom edges of the band.
        val mid = num((x0 + x1) / 2)
        val from = escText(model.nodes[link.source].id)
        val to = escText(model.nodes[link.target].id)
        linksOut += "<path class=\"pele-sankey-link\" data-id=\"$from-&gt;$to\" d=\"M${num(x0)},${num(link.sourceY - half)}C$mid,${num(link.sourceY - half)} $mid,${num(link.targetY - half)} ${num(x1)},${num(link.targetY - half)}L${num(x1)},${num(link.targetY + half)}C$mid,${num(link.targetY + half)} $mid,${num(link.sourceY + half)} ${num(x0)},${num(link.sourceY + half)}Z\" $target><title>$from → $to: ${esc(prefix)}${jsStr(rounded(link.value))}${esc(suffix)}</title></path>"
    }
    // Diagram shifts inside defining box: labels can overrun either edge
    val title = layoutLabel(model.title, false, measurer, size, titleRoom(options), 1)
    val titleHeight = if (title.height > 0) title.height + 12 else 0.0
    val inner = max(maxX - minX, title.width)
    // Example: minX −40, maxX 640 and title width 700 give inner 700, so ox = 8 + 40 + 10 = 58 and
    // the diagram is centered under the title.
    val ox = pad - minX + (inner - (maxX - minX)) / 2
    val oy = pad + titleHeight - minY
    val width = ceil(inner + 2 * pad)
    // The title area adds its height plus a 12 gap only when a title is present.
    val height = ceil(maxY - minY + titleHeight + 2 * pad)
    val body =
        labelSvg(title, width / 2, pad + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
        "<g transform=\"translate(${num(ox)},${num(oy)})\">" +
        (if (gradients.size > 0) "<defs>${gradients.values.joinToString("")}</defs>" else "") +
        "<g class=\"pele-sankey-links\" fill-opacity=\"0.4\">$linksOut</g><g class=\"pele-sankey-nodes\">$nodesOut</g>" +
        "<g class=\"pele-labels\" font-size=\"${jsStr(small)}\">$labelsOut</g>" +
        "</g>"
    val svg = svgDocument("sankey", width, height, size, options, model, body)
    return Rendered(svg, width, height, mutableListOf())
}
