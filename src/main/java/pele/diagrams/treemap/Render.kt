/*
 * Renders a TreemapModel as an SVG string. Config values come in clamped, and the leaf count sets
 * a density factor that scales the padding passed to layoutTreemap. The resulting boxes are walked
 * once: sections go into one buffer as framed groups with header text, and leaves go into another
 * with a centered name and value. Every box is shifted below the title block and centered under a
 * wider title, and the final canvas size is rounded up.
 */
package pele.diagrams.treemap

import kotlin.math.ceil
import kotlin.math.floor
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.capWidth
import pele.diagrams.common.fitText
import pele.diagrams.common.titleRoom
import pele.js.JsRegExp
import pele.js.jsReplace
import pele.js.jsRound
import pele.js.jsStr
import pele.js.jsTrim
import pele.svg.classNames
import pele.svg.esc
import pele.svg.escText
import pele.svg.inkFill
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.resolveStyle
import pele.svg.rounded
import pele.svg.seriesColor
import pele.svg.svgDocument
import pele.text.decodeEntities
import pele.text.defaultMeasurer
import pele.text.layoutLabel

/**
 * Full header height; a box whose header is lower than this is drawn as a short header, and a
 * header value whose line is taller than this is dropped.
 */
private const val HEADER = 28.0
private const val SHORT_HEADER = 18.0
/**
 * Horizontal inset of header text from the frame edge; text actually sits SIDE + 2 in.
 */
private const val SIDE = 6.0
/**
 * Line-height factor: a font size s needs s * 1.25 px of vertical room.
 */
private const val LINE = 1.25

/** Matches a fill already set by the node's own style. */
private val RE_FILL = JsRegExp("[\";]fill:")

/** The trimmed, escaped form of a node name used in the tooltip path. */
private fun titlePart(raw: String): String = jsTrim(esc(jsTrim(decodeEntities(raw))))

/** Counts the leaves that carry a finite, positive value. */
private fun leafCount(roots: List<TreemapNode>): Int {
    var n = 0
    val stack = ArrayList(roots)
    while (stack.isNotEmpty()) {
        // Popping from the end walks depth-first; order does not matter because only the total is
        // kept.
        val node = stack.removeAt(stack.size - 1)
        val children = node.children
        // A node with a children list is a section and adds only its children, even if it carries
        // a value of its own.
        if (children != null) {
            stack.addAll(children)
            continue
        }
        val value = node.value
        if (value != null && value.isFinite() && value > 0) n++
    }
    return n
}

/** Caps the corner radius at a quarter of the box's shorter side once that drops below 4px. */
private fun corners(attrs: String, b: Box): String {
    // A 12x10 box gives r = 2.5, so the radius becomes min(var(--_r),2.5px); a 20x40 box gives r =
    // 5 and keeps the plain rounded attributes.
    val r = minOf(b.w, b.h) / 4
    return if (r < 4) jsReplace(rounded(attrs), "rx:var(--_r)", "rx:min(var(--_r)," + num(r) + "px)")
    else rounded(attrs)
}

/**
 * Reads treemap.<key> only when it is a Double: values below min fall back to the default rather
 * than to min, and values above max are cut to max. With nodeWidth 500 the result is 400; with -3
 * it is 64.
 */
@Suppress("UNCHECKED_CAST")
private fun option(config: Map<String, Any?>, key: String, fallback: Double, min: Double, max: Double): Double {
    val cfg = config["treemap"] as? Map<String, Any?>
    return (cfg?.get(key) as? Double)?.takeIf { it >= min }?.let { minOf(it, max) } ?: fallback
}

/** Renders a treemap as an SVG document. */
fun renderTreemap(model: TreemapModel, config: Map<String, Any?>, options: RenderOptions): Rendered {
    // With the default 16px font, sub is 14, supsub 12 and small 9.
    val f = options.fontSize ?: 16.0
    val sub = jsRound(f * 0.875)
    val supsub = jsRound(f * 0.75)
    val small = jsRound(f * 0.5625)
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val cfg = config["treemap"] as? Map<*, *>

    // -- Dimensions -----------------------------------------------------------------------------------------------
    val pad = options.padding ?: option(config, "diagramPadding", 8.0, 0.0, 2000.0)
    val width = jsRound(capWidth(options, option(config, "nodeWidth", 64.0, 1.0, 400.0) * 10, 200.0, 2 * pad))
    // Default height is 40 * 10 = 400.
    val height = jsRound(option(config, "nodeHeight", 40.0, 1.0, 400.0) * 10)
    // Values are shown unless the config sets showValues to exactly false.
    val showValues = cfg?.get("showValues") != false
    val vfmt = formatter((cfg?.get("valueFormat") as? String) ?: ",")
    // The density factor is log10 of area per leaf divided by 800, kept in 0..1. At 640x400 with
    // 32 leaves this is log10(10) = 1; with 320 leaves it is 0. An empty model counts as one leaf.
    val dense = StrictMath.log10(width * height / maxOf(1.0, leafCount(model.roots).toDouble()) / 800).coerceIn(0.0, 1.0)
    // Roomier maps get more space: padding defaults to 2..4 and sidePad to 3..6 as density goes
    // from 0 to 1.
    val padding = option(config, "padding", jsRound(2 + 2 * dense), 0.0, 200.0)
    val sidePad = jsRound(3 + 3 * dense)
    // Boxes come back relative to the map origin; x0 and baseline are added per box below.
    val boxes = layoutTreemap(
        model.roots,
        width,
        height,
        Insets(padding, HEADER, SHORT_HEADER, sidePad)
    )

    // -- Title ----------------------------------------------------------------------------------------------------
    val title = layoutLabel(model.title, false, measurer, f, titleRoom(options), 1)
    // A missing title takes no space; otherwise it takes its height plus an 8px gap.
    val headH = if (title.height > 0) title.height + 8 else 0.0
    // When the title is wider than the map, the map shifts right by half the excess so it sits
    // centered under it.
    val x0 = pad + maxOf(0.0, (title.width - width) / 2)
    val baseline = pad + headH

    // -- Boxes ----------------------------------------------------------------------------------------------------
    val sections = StringBuilder()
    val leaves = StringBuilder()
    for (b in boxes) {
        val node = b.node
        val st = resolveStyle(node.cssCompiledStyles ?: emptyList())
        val fillColor = seriesColor(b.series)
        val x = x0 + b.x
        val y = baseline + b.y
        // The tooltip shows the path from below the nearest headed ancestor down to this node.
        val name = jsTrim(decodeEntities(node.name))
        val value = if (showValues) vfmt(b.value) else ""
        // The string ends with '>', closing the group's opening tag, so it must be the last piece
        // of that tag.
        val dataId = "data-id=\"" + escText(node.name) + "\">"
        val own = titlePart(node.name)
        // The chain is built from this node upward and ancestors are prepended, so it reads
        // outermost first; the walk stops at the first headed ancestor, which is excluded, and
        // empty names are skipped.
        val chain = ArrayList<String>()
        if (own != "") chain.add(own)
        var ancestor = b.parent
        while (ancestor != null && !ancestor.headed) {
            val part = titlePart(ancestor.node.name)
            if (part != "") chain.add(0, part)
            ancestor = ancestor.parent
        }
        val tipText = chain.joinToString(" \u203a ")
        // The tooltip is left out only when the drawn label is the full name and the path holds
        // nothing but the node itself. A truncated or undrawn label (null) still gets one.
        fun tip(label: String?): String =
            if (tipText != "" && (label != name || tipText != own)) "<title>$tipText</title>" else ""
        // This opens a rect with position, size and series fill; each branch appends shape
        // attributes and closes it.
        val base = "<rect x=\"${num(x)}\" y=\"${num(y)}\" width=\"${num(b.w)}\" height=\"${num(b.h)}\" fill=\"$fillColor\""

        if (node.children != null) {
            val stSize = st.fontSize
            // Bitmask of 1 for bold and 2 for italic, passed to the measurer and to fitText. The
            // header name adds bit 1 because it is drawn with the header weight.
            val stStyle = (if (st.bold) 1 else 0) or (if (st.italic) 2 else 0)
            val textFill = inkFill(st)
            var body = ""
            var headText: String? = null
            if (b.headed) {
                val shortHead = b.header < HEADER
                // An explicit style size wins; otherwise header names use 12 on short headers and
                // 14 on full ones at the default font.
                val boundsSize = stSize ?: if (shortHead) supsub else sub
                val textSize = stSize ?: supsub
                // Header text is inset SIDE + 2 from each side of the frame.
                val room = b.w - 2 * SIDE - 4

                val valueW = if (value.isNotEmpty()) measurer.width(value, textSize, stStyle) else 0.0
                // The value is shown beside the name only on full headers, and only if the name keeps
                // at least three label sizes of room after a 12px gap.
                val stub = !shortHead && valueW > 0 && room - valueW - 4 * 3 >= 3 * boundsSize
                val nameRoom = if (stub) room - valueW - 4 * 3 else room
                // The name is drawn only if its line fits strictly inside the header: 14 * 1.25 =
                // 17.5 < 28.
                val fittedName = if (boundsSize * LINE < b.header) fitText(name, nameRoom, boundsSize, boundsSize, measurer, stStyle or 1) else null

                // The header's vertical middle plus 1; the later + size * 0.35 moves from center
                // to text baseline.
                val textBaseline = y + b.header / 2 + 1
                val h = StringBuilder()
                headText = fittedName?.text
                if (fittedName != null) {
                    h.append("<text x=\"").append(num(x + SIDE + 2)).append("\" y=\"").append(num(textBaseline + boundsSize * 0.35)).append("\" font-weight=\"var(--_hw)\"")
                    // Full headers carry no font-size and take sub from the sections group.
                    if (shortHead) h.append(" font-size=\"").append(jsStr(boundsSize)).append("\"")
                    h.append(textFill).append(st.text).append('>').append(esc(fittedName.text)).append("</text>")
                }
                if (stub && textSize * LINE <= HEADER) // right-aligned in the header; dropped when its line is taller than a full header
                    h.append("<text class=\"pele-value\" x=\"").append(num(x + b.w - SIDE - 2)).append("\" y=\"").append(num(textBaseline + textSize * 0.35))
                        .append("\" font-size=\"").append(jsStr(supsub)).append("\" text-anchor=\"end\"")
                        .append(if (textFill.isEmpty()) " fill=\"var(--_m)\"" else textFill).append(st.text).append('>').append(esc(value)).append("</text>")
                body = h.toString()
            }
            // The series color is washed to 12% opacity unless the node's own style already sets a
            // fill.
            val scrim = if (RE_FILL.test(st.shape)) "" else " fill-opacity=\"0.12\""
            // Headless sections draw only an unfilled outline.
            val frame = if (b.headed) base + corners(scrim + " stroke=\"" + fillColor + "\"" + st.shape, b) + "/>" else "<rect x=\"${num(x)}\" y=\"${num(y)}\" width=\"${num(b.w)}\" height=\"${num(b.h)}\" fill=\"none\"/>"
            sections.append("<g class=\"pele-node pele-section").append(classNames(node.classSelector.orEmpty())).append("\" ").append(dataId).append(tip(headText)).append(frame).append(body).append("</g>")
        } else {
            val stSize = st.fontSize
            val stStyle = (if (st.bold) 1 else 0) or (if (st.italic) 2 else 0)
            // The name is fitted between the smallest allowed size and the largest one the box height allows.
            val tile = b.w - 8
            val topFloor = stSize ?: small
            // Without a style size, the largest size is capped at f and at what fits the box
            // height minus 4: height 20 gives floor(16 / 1.25) = 12 ≥ 9, so a label is drawn;
            // height 14 gives 8, so none is. A style size is used whole or not at all.
            val maxSide = if (stSize == null) minOf<Double>(f, floor((b.h - 4) / LINE)) else if (stSize * LINE <= b.h - 4) stSize else 0.0
            val fit = if (maxSide >= topFloor) fitText(name, tile, maxSide, topFloor, measurer, stStyle) else null

            val textFill = inkFill(st)
            val body = if (fit == null) "" else {
                val cx = num(x + b.w / 2)
                val cy = y + b.h / 2
                // The value is 80% of the name size, rounded, and no smaller than small: a 16px
                // name gives 13.
                val valSize = stSize ?: maxOf(small, jsRound(fit.size * 0.8))
                val stack = (fit.size + valSize) * LINE
                // The value goes under the name only when both lines fit the height minus 4 and
                // the value fits the width; otherwise the name alone is centered.
                val s = if (value.isNotEmpty() && stack <= b.h - 4 && measurer.width(value, valSize, stStyle) <= tile) {
                    // The two lines are centered as a stack on cy: sizes 16 and 13 give a stack of
                    // 36.25, with the name at cy - 8.125 and the value at cy + 10.
                    val b1 = cy - stack / 2 + fit.size * LINE / 2
                    val b2 = cy + stack / 2 - valSize * LINE / 2
                    "<text x=\"$cx\" y=\"${num(b1 + fit.size * 0.35)}\" font-size=\"${num(fit.size)}\"$textFill${st.text}>${esc(fit.text)}</text>" +
                    "<text class=\"pele-value\" x=\"$cx\" y=\"${num(b2 + valSize * 0.35)}\" font-size=\"${num(valSize)}\"$textFill${st.text}>${esc(value)}</text>"
                } else "<text x=\"$cx\" y=\"${num(cy + fit.size * 0.35)}\" font-size=\"${num(fit.size)}\"$textFill${st.text}>${esc(fit.text)}</text>"
                s
            }
            // Leaf text takes its middle anchor and background-colored fill from the leaves group.
            leaves.append("<g class=\"pele-node pele-leaf").append(classNames(node.classSelector.orEmpty())).append("\" ").append(dataId).append(tip(fit?.text)).append(base).append(corners(st.shape, b)).append("/>").append(body).append("</g>")
        }
    }

    // -- Assemble ---------------------------------------------------------------------------------------------------
    val widest = maxOf(width, title.width)
    // Canvas size is rounded up to whole pixels and includes the title block and padding on both
    // sides.
    val w = ceil(widest + 2 * pad)
    val h = ceil(height + headH + 2 * pad)
    // The title is centered across the full canvas width.
    val content = labelSvg(title, w / 2, pad + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
        (if (sections.isNotEmpty()) "<g class=\"pele-sections\" font-size=\"${jsStr(sub)}\">$sections</g>" else "") +
        (if (leaves.isNotEmpty()) "<g class=\"pele-leaves\" text-anchor=\"middle\" fill=\"var(--_bg)\">$leaves</g>" else "")
    return Rendered(svgDocument("treemap", w, h, f, options, model, content), w, h, ArrayList())
}
