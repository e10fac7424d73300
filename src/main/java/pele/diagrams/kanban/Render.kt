package pele.diagrams.kanban

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.fitLabel
import pele.diagrams.common.iconSvg
import pele.js.jsRound
import pele.js.jsStr
import pele.svg.Acc
import pele.svg.CRITICAL
import pele.svg.classNames
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.rounded
import pele.svg.seriesColor
import pele.svg.svgDocument
import pele.text.Label
import pele.text.defaultMeasurer
import pele.text.iconMarkup
import pele.text.layoutLabel

/*
 * Kanban layout: the columns side by side, each a header over its cards stacked top to bottom.
 * A card shows its label, its icon at the top right, and a meta row with the ticket on the left
 * and the assignee on the right; its priority colours a bar down its left edge.
 */

private const val COLUMN_W = 200.0 // column width
private const val GAP = 12.0 // gap between columns and between cards
private const val PAD_X = 10.0 // card and header padding (x)
private const val PAD_Y = 8.0 // card and header padding (y)
private const val BAR = 4.0 // width of the priority bar
private const val META_GAP = 6.0 // gap between the card label and its meta row

/** The colour of a card's priority bar, or null for no priority. */
private fun priorityColor(priority: String?): String? = when (priority) {
    "Very High" -> CRITICAL
    "High" -> "var(--pele-priority-high,#f58518)"
    "Medium" -> "var(--pele-priority-medium,#eeca3b)"
    "Low" -> "var(--pele-priority-low,#4c78a8)"
    "Very Low" -> "var(--_m)"
    else -> null
}

private fun box(x: Double, y: Double, w: Double, h: Double, attrs: String): String =
    """<rect x="${num(x)}" y="${num(y)}" width="${num(w)}" height="${num(h)}"${rounded(attrs)}/>"""

internal fun renderKanban(model: KanbanModel, config: Map<String, Any?>, options: RenderOptions): Rendered {
    val fontSize = options.fontSize ?: 16.0
    // At the default 16 the meta text is 12 and a glyph is 17.6.
    val small = jsRound(fontSize * 0.75)
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0
    val icons = options.icons
    val glyph = fontSize * 1.1
    // The padded inner width is 180, so a card label with an icon gets 180 - 4 - 21.6 = 154.4.
    val inner = COLUMN_W - 2 * PAD_X
    val lineH = jsRound(fontSize * 1.5)

    val columns = model.sections.map { section ->
        section to section.items.map { item ->
            val drawn = item.icon != null && iconMarkup(item.icon!!).isNotEmpty()
            val label = layoutLabel(item.label, true, measurer, fontSize, inner - BAR - if (drawn) glyph + 4 else 0.0)
            // The meta row runs from the bar to the padding. One of ticket and assignee that stands
            // alone may use all of it; when both are there, the shorter keeps its width (up to half
            // the row) and the other takes the rest, less a gap.
            val row = inner - BAR
            val tw = fitLabel(item.ticket ?: "", measurer, small, row).width
            val aw = fitLabel(item.assigned ?: "", measurer, small, row).width
            val gap = if (tw > 0 && aw > 0) PAD_X else 0.0
            // Row 176: ticket 40 and assignee 200 give 40 and 126. Widths 120 and 150 give 83
            // each, the half-row limit after the 10 gap.
            val short = min(min(tw, aw), (row - gap) / 2)
            val ticket = fitLabel(item.ticket ?: "", measurer, small, if (tw <= aw) short else row - gap - short)
            val assigned = fitLabel(item.assigned ?: "", measurer, small, if (tw <= aw) row - gap - short else short)
            // The meta row takes room only when the card has a ticket or an assignee.
            val meta = max(ticket.height, assigned.height)
            // The label takes at least one line (24 at 16), so an empty label still leaves a card
            // its height.
            val height = max(label.height, lineH) + (if (meta > 0) META_GAP + meta else 0.0) + 2 * PAD_Y
            Card(item, label, ticket, assigned, meta, height)
        }
    }
    val headers = model.sections.map { layoutLabel(it.label, true, measurer, fontSize, inner) }
    // Every header uses the tallest header's height, so the columns line up.
    val headerH = max(headers.fold(0.0) { acc, l -> max(acc, l.height) }, lineH) + 2 * PAD_Y
    // n columns span n × 212 - 12: three give 624.
    val bodyW = if (columns.isEmpty()) 0.0 else columns.size * (COLUMN_W + GAP) - GAP
    val title = fitLabel(model.title, measurer, fontSize, max(bodyW, 320.0), 1)
    val titleH = if (title.height > 0) title.height + 2 * PAD_Y else 0.0
    val width = max(bodyW, title.width)
    // When the title is wider than the columns, the columns are centred under it.
    val left = pad + (width - bodyW) / 2
    val top = pad + titleH

    fun leftLabel(label: Label, x: Double, cy: Double, attrs: String) = labelSvg(label, x + label.width / 2, cy, attrs, icons)

    var body = ""
    // Starting at the header bottom keeps a board whose columns have no cards tall enough for the
    // headers.
    var bottom = top + headerH
    for ((i, column) in columns.withIndex()) {
        val (section, cards) = column
        val color = seriesColor(i)
        val x = left + i * (COLUMN_W + GAP)
        var y = top + headerH + GAP
        var content = ""
        for (card in cards) {
            val item = card.item
            var group = "<g class=\"pele-node pele-card" + classNames(item.cssClasses ?: "") + "\" data-id=\"${escText(item.id)}\">" +
                box(x, y, COLUMN_W, card.height, """ fill="var(--_bg)" stroke="$color"""")
            priorityColor(item.priority)?.let {
                group += """<rect class="pele-priority" x="${num(x)}" y="${num(y)}" width="${num(BAR)}" height="${num(card.height)}" fill="$it"/>"""
            }
            val textX = x + PAD_X + BAR
            val icon = item.icon
            val labelTop = y + PAD_Y
            // The label is centred in the room left of the icon.
            val room = COLUMN_W - 2 * PAD_X - BAR - if (icon != null && iconMarkup(icon).isNotEmpty()) glyph + 4 else 0.0
            group += labelSvg(card.label, textX + room / 2, labelTop + max(card.label.height, lineH) / 2, " class=\"pele-label\"", icons)
            if (icon != null && iconMarkup(icon).isNotEmpty()) {
                // The icon sits against the right padding, centred on the first line.
                group += iconSvg(icon, x + COLUMN_W - PAD_X - glyph, labelTop + (lineH - glyph) / 2, glyph, icons)
            }
            if (card.meta > 0) {
                // The meta row hugs the card's bottom padding, whatever the label height.
                val cy = y + card.height - PAD_Y - card.meta / 2
                val meta = """ class="pele-meta" font-size="${jsStr(small)}" fill="var(--_m)""""
                group += leftLabel(card.ticket, textX, cy, meta)
                // The ticket is left-aligned from the bar, and the assignee right-aligned to the
                // padding.
                group += labelSvg(card.assigned, x + COLUMN_W - PAD_X - card.assigned.width / 2, cy, meta, icons)
            }
            content += "$group</g>"
            y += card.height + GAP
        }
        // Removes the gap after the last card; with no cards this is the header bottom.
        val columnBottom = y - GAP
        bottom = max(bottom, columnBottom)
        val header = box(x, top, COLUMN_W, headerH, """ fill="$color"""") +
            labelSvg(headers[i], x + COLUMN_W / 2, top + headerH / 2, """ font-weight="var(--_hw)" fill="var(--_bg)"""", icons)
        body += "<g class=\"pele-cluster pele-section" + classNames(section.cssClasses ?: "") + "\" data-id=\"${escText(section.id)}\">" +
            box(x, top, COLUMN_W, max(columnBottom, top + headerH) - top, """ fill="$color" fill-opacity="0.08"""") +
            header + content + "</g>"
    }
    val svgWidth = ceil(width + 2 * pad)
    // At least twice the padding tall, even with no title and no columns.
    val svgHeight = ceil(max(bottom + pad, 2 * pad))
    val svg = svgDocument(
        "kanban",
        svgWidth,
        svgHeight,
        fontSize,
        options,
        Acc(),
        labelSvg(title, svgWidth / 2, pad + title.height / 2, """ class="pele-title" font-weight="var(--_tw)"""") + body,
    )
    return Rendered(svg, svgWidth, svgHeight, mutableListOf())
}
