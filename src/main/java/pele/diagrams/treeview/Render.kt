/*
 * Turns a TreeViewModel into an SVG tree. draw first flattens the tree depth-first into Row
 * records stacked top to bottom, measuring each label as it goes. It then sizes the canvas from
 * the widest label, description and title, and emits one guide path per parent. Last, it writes
 * one group per row holding an optional highlight, icon, label and description. renderTreeView
 * passes draw to tighten, which supplies the tight flag. When tight, indentation, title room and
 * labels are fitted to options.maxWidth, and descriptions move below their labels. Guides look
 * rows up again by node reference through rowOf.
 */
package pele.diagrams.treeview

import java.util.IdentityHashMap
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.leftLabelSvg
import pele.diagrams.common.literalLabel
import pele.diagrams.common.tighten
import pele.diagrams.common.titleRoom
import pele.js.JsRegExp
import pele.js.jsRound
import pele.js.jsSplitStrings
import pele.svg.classNames
import pele.svg.esc
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.svgDocument
import pele.text.decodeEntities
import pele.text.defaultMeasurer
import pele.text.layoutLabel

private const val ICON_GAP = 6.0

private const val DESC_GAP = 16.0

private const val GUIDE_INSET = 7.0

private const val ELBOW = 4.0

private const val HIGHLIGHT_OVERHANG = 4.0

private val RE_SPACES = JsRegExp("\\s+")

// Read one per-diagram setting: absent or out-of-range falls back to the default.
private fun setting(
    config: Map<String, Any?>,
    key: String,
    fallback: Double,
    min: Double,
    max: Double,
): Double {
    // The value must be a Double within [min, max], so an Int value or a paddingX of 150 both
    // yield the fallback.
    val section = config["treeView"] as? Map<*, *>
    val value = section?.get(key)
    return if (value is Double && value >= min && value <= max) value else fallback
}

/** The `treeView` config section, read once for [renderTreeView]. */
fun treeSettings(config: Map<String, Any?>): TreeSettings =
    TreeSettings(
        paddingX = setting(config, "paddingX", 5.0, 0.0, 100.0),
        paddingY = setting(config, "paddingY", 2.0, 0.0, 100.0),
        rowIndent = setting(config, "rowIndent", 15.0, 0.0, 400.0),
        lineThickness = setting(config, "lineThickness", 1.0, 0.25, 12.0),
    )

/** Render a [TreeViewModel] to a styled SVG document. */
fun renderTreeView(
    model: TreeViewModel,
    config: Map<String, Any?>,
    options: RenderOptions,
): Rendered = tighten(options) { tight -> draw(model, config, options, tight) }

/**
 * Row geometry (x, cy, top) is relative to the content origin, and inset and top are added only
 * when emitting SVG.
 */
private fun draw(
    model: TreeViewModel,
    config: Map<String, Any?>,
    options: RenderOptions,
    tight: Boolean,
): Rendered {
    val size = options.fontSize ?: 16.0
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0
    val icons = iconConfig(config)
    val mono = options.monospace?.contains("files") == true
    val family = if (mono) """ font-family="var(--_fm)"""" else ""
    val settings = treeSettings(config)
    val paddingX = settings.paddingX // horizontal padding between tree levels
    val paddingY = settings.paddingY // vertical padding between rows
    val rowIndent = settings.rowIndent // level indentation distance
    val lineThickness = settings.lineThickness // guide line stroke width

    // Indent per level; when tight, shrunk so the deepest level fits the width
    // budget, but never below 2.
    var maxDepth = 0
    // The scan runs only when tight, so maxDepth stays 0 otherwise. It walks the list as a queue
    // without removing anything.
    run {
        val stack = ArrayList<Pair<TreeNode, Int>>()
        for (c in model.root.children) stack.add(c to 0)
        var i = 0
        while (tight && i < stack.size) {
            val (n, depth) = stack[i++]
            maxDepth = max(maxDepth, depth)
            for (c in n.children) stack.add(c to depth + 1)
        }
    }
    val step =
        if (tight) {
            // Example: maxWidth 320 gives available 200, so depth 10 keeps the default 20, depth
            // 40 gives 5 and depth 200 hits the floor of 2. The max(1, ...) avoids dividing by
            // zero for a flat tree.
            val available = (options.maxWidth ?: 320.0) - 120
            val floor = 2.0
            min(rowIndent + paddingX, max(floor, available / max(1, maxDepth)))
        } else {
            rowIndent + paddingX
        }
    // With size 16 and the default paddingY of 2, the row height is round(24) + 4 = 28.
    val rowHeight = jsRound(size * 1.5) + 2 * paddingY
    val iconSize = size
    // The title gets the fitted room only when tight.
    val title =
        layoutLabel(
            model.title,
            false,
            measurer,
            size,
            if (tight) titleRoom(options) else 4000.0,
            1,
        )
    // An empty title measures height 0 and takes no vertical room, while a real title gets 12
    // extra below it.
    val titleHeight = if (title.height > 0) title.height + 12 else 0.0

    fun hasIcon(children: List<TreeNode>) = children.any { getNodeIcon(it, icons) != null }

    // Flatten the tree depth-first into rows stacked top to bottom; siblings share
    // an icon slot if any of them has an icon.
    val rows = ArrayList<Row>()
    val rowOf = IdentityHashMap<TreeNode, Row>()
    var rowsHeight = 0.0
    var labelRight = 0.0
    var anyHighlight = false
    // pending is a LIFO stack and children are pushed in reverse, so the first child pops first
    // and rows come out in preorder. The slot flag is shared by each sibling group.
    val pending = ArrayList<Triple<TreeNode, Int, Boolean>>()
    fun push(children: List<TreeNode>, level: Int) {
        val slot = hasIcon(children)
        for (i in children.indices.reversed()) pending.add(Triple(children[i], level, slot))
    }
    push(model.root.children, 0)
    while (pending.isNotEmpty()) {
        val (n, level, slot) = pending.removeAt(pending.size - 1)
        val x = level * step
        val text = decodeEntities(n.name)
        val labelX = x + (if (slot) iconSize + ICON_GAP else 0.0)
        // This is the width left for wrapping a label at this indent, never less than 40.
        val room = max(40.0, (options.maxWidth ?: 320.0) - 2 * pad - 8.0 - labelX)
        // The style is a bit set passed to the measurer: 1 for directories, 4 for monospace;
        // descriptions use 2.
        val style = (if (n.nodeType == "directory") 1 else 0) or (if (mono) 4 else 0)
        val label = if (tight) literalLabel(text, measurer, size, room, style) else null
        val description =
            if (tight && !n.description.isNullOrEmpty()) {
                literalLabel(decodeEntities(n.description), measurer, size, room, 2)
            } else null
        // Untight rows have no Label, so the raw text is measured to find the rightmost label
        // edge.
        labelRight = max(labelRight, labelX + (label?.width ?: measurer.width(text, size, style)))
        // The class string is split on whitespace, so "a highlight" matches but "highlighted" does
        // not.
        val highlighted = n.cssClass != null && n.cssClass.jsSplitStrings(RE_SPACES).contains("highlight")
        if (highlighted) anyHighlight = true
        val height =
            if (tight) {
                // A tight row grows to hold the wrapped label plus the description stacked under
                // it.
                max(rowHeight, (label?.height ?: 0.0) + (description?.height ?: 0.0) + 2 * paddingY)
            } else rowHeight
        // Tight rows centre the icon on the first label block, not the whole row. With size 16,
        // paddingY 2 and a label 24 high, cy is 2 + 12 = 14 below the row top.
        val cy = rowsHeight + if (tight) paddingY + max(iconSize, label?.height ?: 0.0) / 2 else height / 2
        val row = Row(n, x, cy, getNodeIcon(n, icons), text, labelX, highlighted, label, description, rowsHeight, height)
        rowsHeight += height
        rows.add(row)
        rowOf[n] = row
        push(n.children, level + 1)
    }

    // Width: the longest label, then descriptions (beside the labels, or below
    // them when tight).
    val descX = labelRight + DESC_GAP
    // Untight descriptions start at descX beside the widest label, while tight ones start at their
    // own labelX.
    var width = labelRight
    for (row in rows) {
        if (row.node.description.isNullOrEmpty()) continue
        val w = row.description?.width ?: measurer.width(decodeEntities(row.node.description), size, 2)
        width = max(width, (if (tight) row.labelX else descX) + w)
    }
    // The centred title also needs room.
    width = max(width, title.width)
    // The inset widens by the overhang when any row is highlighted, because the highlight rect
    // starts 4 left of its row.
    val inset = pad + (if (anyHighlight) HIGHLIGHT_OVERHANG else 0.0)
    val top = pad + titleHeight
    val totalWidth = ceil(width + 2 * inset)
    val totalHeight = ceil(top + rowsHeight + pad)

    // One guide per node with children: a stem with a tick to each child.
    val guides = StringBuilder()
    for (row in rows) {
        val children = row.node.children
        if (children.isEmpty()) continue
        // The stem sits 7 right of the parent. Each tick ends where the child level starts minus
        // paddingX, never left of the stem. With defaults that is 7 and 15.
        val x = inset + row.x + GUIDE_INSET
        val tick = max(x, inset + row.x + step - paddingX)
        // Every node became a row in the flattening loop, so the lookup always finds the child.
        val last = top + rowOf[children.last()]!!.cy
        val r = min(ELBOW, tick - x)
        // The stem starts 2 above the bottom of the parent's row and stops r short of the last
        // child's centre.
        var path = "M${num(x)},${num(top + row.top + row.height - 2)}V${num(last - r)}"
        // The vertical stops short of the last tick so the corner joins with one curve.
        if (r > 0) path += "Q${num(x)},${num(last)} ${num(x + r)},${num(last)}H${num(tick)}"
        // Ticks go to all children but the last, whose tick the curve already drew. None are drawn
        // when step has shrunk so far that the tick would not pass the stem.
        for (i in 0 until children.size - 1) {
            if (tick <= x) break
            val cy = top + rowOf[children[i]]!!.cy
            path += "M${num(x)},${num(cy)}H${num(tick)}"
        }
        guides.append("""<path d="$path"/>""")
    }

    val baseline = size * 0.35
    val body = StringBuilder()
    for (row in rows) {
        val n = row.node
        val cy = top + row.cy
        val directory = n.nodeType == "directory"
        var inner = ""
        if (row.highlighted) {
            // The rect spans from 4 left of the row to 4 past the content's right edge, with 1
            // trimmed top and bottom.
            val x = inset + row.x - HIGHLIGHT_OVERHANG
            inner +=
                """<rect class="pele-tree-highlight" x="${num(x)}" y="${num(top + row.top + 1)}" """ +
                """width="${num(totalWidth - inset + HIGHLIGHT_OVERHANG - x)}" height="${num(row.height - 2)}" """ +
                """fill="var(--_c)" fill-opacity="0.14" style="rx:var(--_r)"/>"""
        }
        row.icon?.let { icon ->
            // Only icons with the treeview prefix name a built-in glyph; others fall back.
            val name = if (icon.startsWith("mermaid-treeview:")) icon.substring(17) else ""
            // An unknown glyph name falls back to the folder or file glyph by node type.
            val glyph = GLYPHS[name] ?: GLYPHS[if (directory) "folder" else "file"]!!
            // A non-null result from the options.icons callback replaces the built-in glyph path.
            val drawn = options.icons?.invoke(icon) ?: """<path d="$glyph" stroke="var(--_m)" stroke-width="1.5"/>"""
            inner += """<svg class="pele-icon" data-icon="${escText(icon)}" x="${num(inset + row.x)}" y="${num(cy - iconSize / 2)}" """ +
                """width="${num(iconSize)}" height="${num(iconSize)}" viewBox="0 0 24 24" fill="none" stroke="currentColor" """ +
                """stroke-width="2" stroke-linecap="round" stroke-linejoin="round">$drawn</svg>"""
        }
        // Tight rows place the wrapped label block from the row top plus paddingY. Otherwise a
        // single text line sits at cy + 0.35 × size, and empty text emits nothing.
        inner +=
            if (row.label != null) {
                leftLabelSvg(
                    row.label,
                    inset + row.labelX,
                    top + row.top + paddingY,
                    """ class="pele-label"${if (directory) """ font-weight="var(--_hw)"""" else ""}$family""",
                )
            } else if (row.text != "") {
                """<text class="pele-label" x="${num(inset + row.labelX)}" y="${num(cy + baseline)}"""" +
                """${if (directory) """ font-weight="var(--_hw)"""" else ""}$family xml:space="preserve">${esc(row.text)}</text>"""
            } else ""
        // Tight descriptions go directly under the label block. Otherwise they go on the label's
        // baseline at the shared descX column.
        row.description?.let { description ->
            inner +=
                leftLabelSvg(
                    description,
                    inset + row.labelX,
                    top + row.top + paddingY + (row.label?.height ?: 0.0),
                    """ class="pele-tree-description" font-style="italic" fill="var(--_m)"""",
                )
        } ?: if (!n.description.isNullOrEmpty()) {
            inner += """<text class="pele-tree-description" x="${num(inset + descX)}" y="${num(cy + baseline)}" font-style="italic" fill="var(--_m)" xml:space="preserve">${esc(decodeEntities(n.description))}</text>"""
        } else Unit
        val s = if (directory) "dir" else "file"
        // The data-id carries the escaped node name, and the node's own classes are appended after
        // the type class.
        body.append("""<g class="pele-node pele-tree-$s${classNames(n.cssClass ?: "")}" data-id="${escText(n.name)}">${inner}</g>""")
    }
    // The title is centred horizontally, and the guides group is left out when no row has
    // children.
    val content =
        labelSvg(title, totalWidth / 2, pad + title.height / 2, """ class="pele-title" font-weight="var(--_tw)"""") +
            (
                if (guides.isNotEmpty()) {
                    """<g class="pele-tree-guides" fill="none" stroke="var(--_b)" stroke-width="${num(lineThickness)}">${guides}</g>"""
                } else {
                    ""
                }
            ) +
            body
    // Width and height are the ceiled totals also written into the SVG document.
    return Rendered(
        svg = svgDocument("treeView", totalWidth, totalHeight, size, options, model, content),
        width = totalWidth,
        height = totalHeight,
        mutableListOf(),
    )
}
