/*
 * Renders an event-modeling model as an SVG document in one of two layouts; `turnToFit` calls
 * `draw` with a `down` flag that picks the layout. The horizontal path measures lane labels,
 * places boxes left to right in model order inside per-lane bands, and stacks the bands. It then
 * centres each box in its band, links related boxes, and stacks notes and specifications as cards
 * below. The vertical path first groups long relations into rail runs and packs them onto rails,
 * so the gutter width is known before any card is sized. It then stacks one card per box, draws
 * adjacent or rail links, and appends note cards. Both paths share `hardWrap`, `lines` and
 * `rawLabel`, and both return the SVG with its ceiled width and height.
 */
package pele.diagrams.eventmodeling

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.breakLabel
import pele.diagrams.common.leftLabelSvg
import pele.diagrams.common.literalLabel
import pele.diagrams.common.turnToFit
import pele.js.cmp
import pele.js.jsRound
import pele.js.jsSplit
import pele.js.jsStr
import pele.js.toCodePointStrings
import pele.js.truthy
import pele.svg.esc
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.marker
import pele.svg.markerTrim
import pele.svg.num
import pele.svg.seriesColor
import pele.svg.svgDocument
import pele.text.Label
import pele.text.TextMeasurer
import pele.text.decodeEntities
import pele.text.defaultMeasurer
import pele.text.layoutLabel

/**
 * Event Modeling layout.
 *
 *  1. Horizontal flow: each lane is a band — a cluster whose group is class
 *     `pele-cluster pele-em-lane` — holding its boxes in model order, left
 *     to right. A relation within a lane is a straight link; a relation that
 *     spans lanes is a vertical link or curve between the bands.
 *
 *  2. Vertical flow: each box is a card under its lane label, in model
 *     order. Relations between adjacent cards are straight vertical links.
 *     Longer relations run over a right-side rail; spans are sorted by start
 *     and packed first-fit, and relations into the same target share one
 *     rail run.
 *  3. `turnToFit` chooses between the two flows.
 */

/** Series color index per box kind. */
private val SERIES: Map<String, Int> = mapOf(
    "command" to 0,
    "event" to 1,
    "readmodel" to 2,
    "processor" to 6
)

private const val BOX_PAD_X = 12.0
private const val BOX_PAD_Y = 10.0
private const val BOX_MIN_WIDTH = 96.0
private const val BOX_GAP = 16.0
/**
 * Distance back from a box's right edge that the next box in another lane may start at; the box
 * midpoint wins when it lies further right.
 */
private const val STAGGER = 80.0
private const val LANE_PAD = 12.0
private const val LANE_GAP = 8.0
/**
 * Code points per data row in the horizontal layout before `hardWrap` cuts it.
 */
private const val DATA_COLUMNS = 48
private const val NOTE_COLUMNS = 80
private const val CARD_GAP = 8.0
private const val RAIL_GAP = 8.0
private const val CARD_MIN = 120.0
/**
 * Width taken from a lane label's room when an adjacent-card arrow runs through that label's
 * header gap.
 */
private const val ARROW_ROOM = 20.0

/**
 * `right` starts at negative infinity, so a box in a lane that holds no box yet gets the stagger
 * position from `max`. `h` first holds the tallest box and gains lane padding when the bands are
 * stacked; `y` is set at that point.
 */
private class Band(val lane: EmLane, val label: Label, var right: Double, var y: Double, var h: Double)

/**
 * `x` is first relative to the content column and is later shifted by `left + labelColumn`; `y`
 * stays 0 until the box is centred in its band.
 */
private class Placed(
    val box: EmBox,
    val name: Label,
    val data: List<String>,
    var x: Double,
    var y: Double,
    val w: Double,
    val h: Double
)

/**
 * A placed card in the vertical layout. All fields are read-only and fixed once the slot is built.
 */
private class Slot(val y: Double, val h: Double, val w: Double, val index: Int, val lane: Double)

/** Splits text at line breaks and cuts rows longer than `columns` code points. */
private fun hardWrap(text: String, columns: Int): List<String> {
    val out = mutableListOf<String>()
    for (line in jsSplit(decodeEntities(text), "\n")) {
        // Lines no longer than `columns` UTF-16 units skip the code-point split. Longer lines are
        // counted by code points, so a surrogate pair is never cut, and a line that exceeds the
        // limit only in UTF-16 units is kept whole. Example: 100 code points at 48 columns give
        // rows of 48, 48 and 4.
        val codes = if (line.length <= columns) null else toCodePointStrings(line)
        if (codes != null && codes.size > columns) {
            var i = 0
            while (i < codes.size) {
                out.add(codes.subList(i, min(codes.size, i + columns)).joinToString(""))
                i += columns
            }
        } else out.add(line)
    }
    return out
}

/** Non-empty rows as tspans of one text element, `step` apart. */
private fun lines(rows: List<String>, x: Double, y: Double, step: Double, attrs: String): String {
    var body = ""
    for (i in rows.indices) {
        // Empty rows emit no tspan, but the index still advances, so a blank line keeps its
        // vertical space.
        if (rows[i] != "") body += "<tspan x=\"${num(x)}\" y=\"${num(y + i * step)}\">${esc(rows[i])}</tspan>"
    }
    // If no row is visible, no empty text element is emitted.
    return if (body == "") "" else "<text$attrs xml:space=\"preserve\">$body</text>"
}

/**
 * Wraps `draw` in `turnToFit`, which supplies the `down` flag choosing between the vertical and
 * horizontal layouts.
 */
fun renderEventModel(model: EventModelingModel, _config: Map<String, Any?>, options: RenderOptions): Rendered =
    turnToFit(options) { down -> draw(model, _config, options, down) }

private fun draw(model: EventModelingModel, _config: Map<String, Any?>, options: RenderOptions, down: Boolean): Rendered {
    if (down) return verticalEventModel(model, options)
    // Derived sizes at the default 16: name 14, small 13, mono 12, monoStep round(16.8) = 17,
    // smallStep round(19.5) = 20.
    val size = options.fontSize ?: 16.0
    val nameSize = jsRound(size * 0.875)
    val small = jsRound(size * 0.8125)
    val mono = jsRound(size * 0.75)
    val monoStep = jsRound(mono * 1.4)
    val smallStep = jsRound(small * 1.5)
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0
    // Width of the widest measured row; 0 for an empty list.
    fun widest(rows: List<String>, fontSize: Double, style: Int): Double {
        var w = 0.0
        for (row in rows) w = max(w, measurer.width(row, fontSize, style))
        return w
    }

    // Insertion order follows `model.lanes`, which fixes the top-to-bottom order of the bands.
    val bands = LinkedHashMap<EmLane, Band>()
    var labelColumn = 0.0
    for (lane in model.lanes) {
        val label = layoutLabel(lane.label, false, measurer, small, 4000.0, 1)
        labelColumn = max(labelColumn, label.width)
        bands[lane] = Band(lane, label, Double.NEGATIVE_INFINITY, 0.0, 0.0)
    }
    // The label column is the widest lane label plus padding on both sides.
    labelColumn += LANE_PAD * 2
    val placed = mutableListOf<Placed>()
    val byBox = LinkedHashMap<EmBox, Placed>()
    var previous: Placed? = null
    for (box in model.boxes) {
        // `!!` requires every box's lane to be one of `model.lanes`; otherwise this throws.
        val band = bands[box.lane]!!
        val name = layoutLabel(box.name, false, measurer, nameSize, 4000.0, 1)
        val data = when {
            box.data.isNullOrEmpty() -> emptyList()
            else -> hardWrap(box.data!!, DATA_COLUMNS)
        }
        // Example: a 70-wide name with no data gives max(96, 70 + 24 = 94) = 96.
        val w = max(BOX_MIN_WIDTH, max(name.width, widest(data, mono, 4)) + BOX_PAD_X * 2)
        // Example: name height 20 with two data rows at 17 gives 20 + 20 + 6 + 34 = 80.
        val h = BOX_PAD_Y * 2 + name.height + when {
            data.isNotEmpty() -> 6 + data.size * monoStep
            else -> 0.0
        }
        // A box in the same lane follows the previous one; a box in another
        // lane starts no earlier than the previous box's midpoint or its last
        // STAGGER pixels, whichever is further right.
        val x = previous?.let { p ->
            val stagger = p.x + max(p.w / 2, p.w - STAGGER)
            when {
                p.box.lane === box.lane -> band.right + BOX_GAP
                else -> max(stagger, band.right + BOX_GAP)
            }
        } ?: 0.0
        val item = Placed(box, name, data, x, 0.0, w, h)
        band.right = x + w
        band.h = max(band.h, h)
        placed.add(item)
        byBox[box] = item
        previous = item
    }
    var contentRight = 0.0
    for (item in placed) contentRight = max(contentRight, item.x + item.w)
    // Every band shares this width: label column, rightmost box edge, and right padding.
    val laneWidth = labelColumn + contentRight + LANE_PAD

    val title = layoutLabel(model.title, false, measurer, size, 4000.0, 1)
    // An empty title takes no vertical space.
    val titleHeight = if (title.height > 0) title.height + LANE_PAD else 0.0
    val left = pad
    val top = pad + titleHeight
    var y = top
    var lanes = ""
    for (band in bands.values) {
        // Bands stack top-down in lane order; the padding is added to `h` here, so each box can be
        // centred in the padded band later.
        band.y = y
        band.h += LANE_PAD * 2
        lanes += "<g class=\"pele-cluster pele-em-lane\" data-id=\"${escText(band.lane.label)}\">" +
            "<rect x=\"${num(left)}\" y=\"${num(y)}\" width=\"${num(laneWidth)}\" height=\"${num(band.h)}\" fill=\"var(--_s)\" style=\"rx:var(--_r)\"/>" +
            labelSvg(
                band.label, left + LANE_PAD + band.label.width / 2, y + band.h / 2,
                " class=\"pele-cluster-label\" font-size=\"${jsStr(small)}\" font-weight=\"var(--_hw)\" fill=\"var(--_m)\""
            ) + "</g>"
        y += band.h + LANE_GAP
    }
    // Drops the trailing gap after the last band; with no lanes the content starts right under the
    // title.
    var contentBottom = if (bands.isNotEmpty()) y - LANE_GAP else top

    var nodes = ""
    for (item in placed) {
        val band = bands[item.box.lane]!!
        // Shifts each box into absolute coordinates. This runs only after the band loop, because
        // centring reads the final `band.y` and padded `band.h`.
        item.x += left + labelColumn
        item.y = band.y + (band.h - item.h) / 2
        val series = SERIES[item.box.kind]
        val frame = "x=\"${num(item.x)}\" y=\"${num(item.y)}\" width=\"${num(item.w)}\" height=\"${num(item.h)}\""
        // Typed boxes get an opaque backdrop under a translucent series tint;
        // untyped boxes are plain outlined boxes.
        val shape = when (series) {
            null -> "<rect $frame fill=\"var(--_bg)\" stroke=\"var(--_b)\" style=\"rx:var(--_r)\"/>"
            else -> "<rect $frame fill=\"var(--_bg)\" style=\"rx:var(--_r)\"/>" +
                "<rect $frame fill=\"${seriesColor(series)}\" fill-opacity=\"0.22\" stroke=\"${seriesColor(series)}\" style=\"rx:var(--_r)\"/>"
        }
        // Centre of the name label, which sits at the top of the box under the vertical padding.
        val nameY = item.y + BOX_PAD_Y + item.name.height / 2
        // Data rows start 6 below the name; `mono * 0.35` drops each baseline so the text sits
        // near the middle of its row step.
        val text = labelSvg(
            item.name, item.x + item.w / 2, nameY,
            " class=\"pele-label\" font-size=\"${jsStr(nameSize)}\" font-weight=\"var(--_hw)\""
        ) + lines(
            item.data, item.x + BOX_PAD_X, item.y + BOX_PAD_Y + item.name.height + 6 + monoStep / 2 + mono * 0.35,
            monoStep, " class=\"pele-em-data\" font-family=\"var(--_fm)\" font-size=\"${jsStr(mono)}\""
        )
        // The group class carries the box kind and, for reset boxes, an extra reset class.
        nodes += "<g class=\"pele-node pele-em-${item.box.kind}${if (item.box.reset) " pele-em-reset" else ""}\" data-id=\"${escText(item.box.id)}\">$shape$text</g>"
    }

    var edges = ""
    val trim = markerTrim("arrow_point")
    for (relation in model.relations) {
        val s = byBox[relation.source]
        val t = byBox[relation.target]
        // Skips relations whose endpoints were not placed, and self-relations.
        if (s == null || t == null || s === t) continue
        val d: String
        val head: String
        if (s.box.lane === t.box.lane) {
            // Straight horizontal link between the facing sides.
            val forward = t.x >= s.x
            // `forward` picks the facing sides: the source's right edge to the target's left edge,
            // or the reverse.
            val sx = if (forward) s.x + s.w else s.x
            val tx = if (forward) t.x else t.x + t.w
            val sy = s.y + s.h / 2
            val ty = t.y + t.h / 2
            val dir = when {
                tx >= sx -> 1.0
                else -> -1.0
            }
            // The path stops `trim` short of the target, so the marker drawn at `tx` supplies the
            // tip.
            d = "M${num(sx)},${num(sy)}L${num(tx - dir * trim)},${num(ty)}"
            head = marker("arrow_point", tx, ty, dir, 0.0, "var(--_l)")
        } else {
            // Cross-lane link: a vertical line through the boxes' shared
            // horizontal span, or a curve between their facing corners.
            val down = t.y > s.y
            // `from`..`to` is the horizontal overlap of the two boxes. Example: source 100..300
            // and target 250..400 overlap by 50, which is at least BOX_GAP, so both ends sit at x
            // 275.
            val from = max(s.x, t.x)
            val to = min(s.x + s.w, t.x + t.w)
            val inset = { w: Double -> min(BOX_PAD_X * 2, w / 4) }
            val sx = when {
                // Without enough overlap, the link leaves the source near the corner facing the
                // target and enters the target near the corner facing the source. The inset is
                // min(24, a quarter of the width).
                to - from >= BOX_GAP -> (from + to) / 2
                t.x > s.x -> s.x + s.w - inset(s.w)
                else -> s.x + inset(s.w)
            }
            val tx = when {
                to - from >= BOX_GAP -> sx
                t.x > s.x -> t.x + inset(t.w)
                else -> t.x + t.w - inset(t.w)
            }
            val sy = if (down) s.y + s.h else s.y
            val ty = if (down) t.y else t.y + t.h
            val dir = if (down) 1.0 else -1.0
            // `end` is pulled back by `trim` in the link's vertical direction so the arrowhead tip
            // lands on the target edge.
            val end = ty - dir * trim
            val mid = (sy + end) / 2
            // Equal x gives a straight vertical line. Otherwise a cubic with both control points
            // at mid height makes an S-curve that leaves and arrives vertically.
            d = if (sx == tx) "M${num(sx)},${num(sy)}V${num(end)}"
            else "M${num(sx)},${num(sy)}C${num(sx)},${num(mid)} ${num(tx)},${num(mid)} ${num(tx)},${num(end)}"
            head = marker("arrow_point", tx, ty, 0.0, dir, "var(--_l)")
        }
        edges += "<g class=\"pele-edge\" data-id=\"${escText(relation.source.id)}-${escText(relation.target.id)}\">" +
            "<path d=\"$d\" fill=\"none\" stroke=\"var(--_l)\"/>$head</g>"
    }

    // Notes and specifications are stacked as cards below the lanes.
    val names = LinkedHashMap<String, String>()
    // Maps box ids to names for card headings; a later box with the same id overwrites an earlier
    // one.
    for (box in model.boxes) names[box.id] = box.name
    var cards = ""
    var cardsRight = 0.0

    fun drawCard(kind: String, heading: String, frame: String, rows: List<String>) {
        // The heading shows the frame and, when the frame matches a box id, that box's name.
        val s = if (names.containsKey(frame)) " ${names[frame]}" else ""
        val head = layoutLabel("$heading · $frame$s", false, measurer, small, 4000.0, 1)
        val w = max(head.width, widest(rows, small, 0)) + BOX_PAD_X * 2
        val h = BOX_PAD_Y * 2 + head.height + rows.size * smallStep
        // The first card directly under an empty lane area sits at `contentBottom` with no gap;
        // every other card gets CARD_GAP above it.
        val cy = contentBottom + when {
            cards.isEmpty() && bands.size == 0 -> 0.0
            else -> CARD_GAP
        }
        cards += "<g class=\"pele-em-$kind\" data-id=\"${escText(frame)}\">" +
            "<rect x=\"${num(left)}\" y=\"${num(cy)}\" width=\"${num(w)}\" height=\"${num(h)}\" fill=\"var(--_bg)\" stroke=\"var(--_b)\" style=\"rx:var(--_r)\"/>" +
            labelSvg(
                head, left + BOX_PAD_X + head.width / 2, cy + BOX_PAD_Y + head.height / 2,
                " font-size=\"${jsStr(small)}\" font-weight=\"var(--_hw)\""
            ) +
            lines(
                rows, left + BOX_PAD_X, cy + BOX_PAD_Y + head.height + smallStep / 2 + small * 0.35,
                smallStep, " font-size=\"${jsStr(small)}\""
            ) + "</g>"
        // Each card advances `contentBottom`, so cards stack in call order. `cardsRight` keeps the
        // widest card width, which is compared later with `laneWidth`.
        contentBottom = cy + h
        cardsRight = max(cardsRight, w)
    }

    // Notes are drawn before specifications, and every row is wrapped at NOTE_COLUMNS code points.
    for (note in model.notes) drawCard("note", "Note", note.frame, hardWrap(note.text, NOTE_COLUMNS))
    for (spec in model.specifications) {
        val rows = mutableListOf("Given  ${spec.given.joinToString(", ")}")
        // The When row is left out when the specification has no when-items; Given and Then rows
        // are always present.
        if (spec.`when`.isNotEmpty()) rows.add("When  ${spec.`when`.joinToString(", ")}")
        rows.add("Then  ${spec.then.joinToString(", ")}")
        drawCard(
            "specification", "Given / When / Then", spec.frame,
            rows.flatMap { hardWrap(it, NOTE_COLUMNS) }
        )
    }

    // Lane width counts only when lanes exist; the result is the widest of the lanes, the cards
    // and the title.
    val width = max(max(if (bands.size > 0) laneWidth else 0.0, cardsRight), title.width)
    val totalWidth = ceil(width + pad * 2)
    // `contentBottom` already includes the top padding and the title, so only the bottom padding
    // is added.
    val totalHeight = ceil(contentBottom + pad)
    // Edges come after the lane backgrounds but before the nodes, so the boxes paint over the link
    // ends.
    val content = labelSvg(
        title, totalWidth / 2, pad + title.height / 2,
        " class=\"pele-title\" font-weight=\"var(--_tw)\""
    ) + lanes + edges + nodes + cards
    return Rendered(
        svgDocument("eventmodeling", totalWidth, totalHeight, size, options, model, content),
        totalWidth, totalHeight, ArrayList()
    )
}

private fun verticalEventModel(model: EventModelingModel, options: RenderOptions): Rendered {
    val size = options.fontSize ?: 16.0
    val small = jsRound(size * 0.875)
    val mono = jsRound(size * 0.75)
    val pad = options.padding ?: 8.0
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val maxWidth = options.maxWidth ?: 320.0
    // The usable width is never below 160; at the default maxWidth of 320 with padding 8 it is
    // 304.
    val room = max(160.0, maxWidth - pad * 2)
    val order = LinkedHashMap<EmBox, Int>()
    // Model position of each box. Cards stack in this order, so adjacency and rail spans are index
    // arithmetic.
    for ((index, box) in model.boxes.withIndex()) order[box] = index

    // Long dependencies route in a right-side rail. Spans sort by start;
    // each takes the first rail whose last span ended before it begins.
    val runs = LinkedHashMap<EmBox, IntArray>() // [minIndex, maxIndex]
    val passed = mutableSetOf<EmBox>()
    for (relation in model.relations) {
        val s = order[relation.source]
        val t = order[relation.target]
        if (s == null || t == null || s == t) continue
        // Relations between neighbouring cards become direct vertical links. The later card is
        // marked, because the arrow crosses the gap where that card's lane label sits.
        if (abs(s - t) < 2) {
            passed.add(model.boxes[max(s, t)])
            continue
        }
        val run = runs[relation.target]
        if (run != null) {
            // Several relations into one target share a run that widens to cover every source.
            // Example: target 5 with sources 1 and then 8 gives [1,5] and then [1,8].
            run[0] = min(run[0], s)
            run[1] = max(run[1], s)
        } else runs[relation.target] = intArrayOf(min(s, t), max(s, t))
    }
    val railOf = LinkedHashMap<EmBox, Int>()
    val railEnds = mutableListOf<Int>()
    // `railEnds` holds the last end index on each rail, and a span takes the first rail whose end
    // is strictly before its start. Example: [0,3] takes rail 0, [2,6] takes rail 1, and [4,9]
    // reuses rail 0.
    for ((target, span) in runs.entries.map { it.key to it.value }.sortedWith { a, b -> cmp((a.second[0] - b.second[0]).toDouble()) }) {
        val from = span[0]
        val to = span[1]
        var rail = railEnds.indexOfFirst { it < from }
        if (rail < 0) rail = railEnds.size
        when {
            rail < railEnds.size -> railEnds[rail] = to
            else -> railEnds.add(to)
        }
        railOf[target] = rail
    }
    // The rail gutter is reserved before the cards are sized.
    val gutter = 24 + RAIL_GAP * max(0, railEnds.size - 1)
    val cardWidth = max(CARD_MIN, room - gutter)
    val textRoom = cardWidth - BOX_PAD_X * 2

    val title = layoutLabel(model.title, false, measurer, size, room, 1)
    // `y` is the top of the next lane label; it starts below the title and its padding when the
    // title has height.
    var y = pad + (if (truthy(title.height)) title.height + LANE_PAD else 0.0)
    var bottom = pad + title.height
    var width = max(title.width, cardWidth + gutter)
    var nodes = ""
    var edges = ""
    var cards = ""
    val placed = LinkedHashMap<EmBox, Slot>()
    for ((index, box) in model.boxes.withIndex()) {
        val laneRoom = when {
            passed.contains(box) -> textRoom - ARROW_ROOM
            else -> textRoom
        }
        val lane = breakLabel(layoutLabel(box.lane.label, false, measurer, small, laneRoom, 1), measurer, laneRoom)
        // 36 is kept back on the right for the box id, which is drawn end-anchored at the card's
        // top right.
        val name = layoutLabel(box.name, false, measurer, small, textRoom - 36, 1)
        val data = when {
            box.data.isNullOrEmpty() -> null
            else -> rawLabel(measurer, textRoom, box.data!!, mono, 4)
        }
        // The card is at least `cardWidth` wide and grows when the lane label, the name plus the
        // id room, or the data is wider.
        val w = max(max(cardWidth, lane.width + BOX_PAD_X * 2), max(name.width + BOX_PAD_X * 2 + 36, (data?.width ?: 0.0) + BOX_PAD_X * 2))
        val headH = lane.height + LANE_PAD
        val h = BOX_PAD_Y * 2 + name.height + when {
            data != null -> data.height + 6
            else -> 0.0
        }
        val series = SERIES[box.kind]
        val cy = y + headH
        val frame = "x=\"${num(pad)}\" y=\"${num(cy)}\" width=\"${num(w)}\" height=\"${num(h)}\""
        // Each card is wrapped with its own lane label in a lane cluster group, so the lane label
        // repeats for every box.
        nodes += "<g class=\"pele-cluster pele-em-lane\" data-id=\"${escText(box.lane.label)}\">" +
            leftLabelSvg(
                lane, pad + LANE_PAD, y,
                " class=\"pele-cluster-label\" font-size=\"${jsStr(small)}\" font-weight=\"var(--_hw)\" fill=\"var(--_m)\""
            ) +
            "<g class=\"pele-node pele-em-${box.kind}${if (box.reset) " pele-em-reset" else ""}\" data-id=\"${escText(box.id)}\">" +
            "<rect $frame fill=\"var(--_bg)\" stroke=\"var(--_b)\" style=\"rx:var(--_r)\"/>" +
            (if (series == null) "" else "<rect $frame fill=\"${seriesColor(series)}\" fill-opacity=\"0.22\" stroke=\"${seriesColor(series)}\" style=\"rx:var(--_r)\"/>") +
            labelSvg(
                name, pad + BOX_PAD_X + name.width / 2, cy + BOX_PAD_Y + name.height / 2,
                " class=\"pele-label\" font-size=\"${jsStr(small)}\" font-weight=\"var(--_hw)\""
            ) +
            "<text class=\"pele-em-frame\" x=\"${num(pad + w - BOX_PAD_X)}\" y=\"${num(cy + BOX_PAD_Y + small)}\" text-anchor=\"end\" font-size=\"${jsStr(mono)}\" fill=\"var(--_m)\">${esc(box.id)}</text>" +
            (if (data == null) "" else lines(
                data.lines.map { row -> row.joinToString("") { span -> span.text } },
                pad + BOX_PAD_X,
                cy + BOX_PAD_Y + name.height + 6 + data.lineHeight / 2 + mono * 0.35,
                data.lineHeight,
                " class=\"pele-em-data\" font-family=\"var(--_fm)\" font-size=\"${jsStr(mono)}\""
            )) +
            "</g></g>"
        // Only the last card's bottom is kept; each next lane label starts 28 below it.
        placed[box] = Slot(cy, h, w, index, lane.width)
        width = max(width, w + gutter)
        bottom = cy + h
        y = bottom + 28
    }

    val trim = markerTrim("arrow_point")
    for (relation in model.relations) {
        val s = placed[relation.source]
        val t = placed[relation.target]
        if (s == null || t == null || s === t) continue
        val down = t.y > s.y
        val dir = when {
            down -> 1.0
            else -> -1.0
        }
        val sy = when {
            down -> s.y + s.h
            else -> s.y
        }
        val ty = when {
            down -> t.y
            else -> t.y + t.h
        }
        val d: String
        val head: String
        // Neighbouring cards get a vertical line at half the narrower card, pushed right to clear
        // the lower card's lane label. Example: widths 240 and 260 with a 60-wide label give
        // max(120, 12 + 60 + 16) = 120.
        if (abs(s.index - t.index) == 1) {
            val cx = pad + max(min(s.w, t.w) / 2, LANE_PAD + when {
                down -> t
                else -> s
            }.lane + BOX_GAP)
            d = "M${num(cx)},${num(sy)}V${num(ty - dir * trim)}"
            head = marker("arrow_point", cx, ty, 0.0, dir, "var(--_l)")
        } else {
            // Rails start BOX_PAD_X right of the widest card and step by RAIL_GAP per rail index.
            // Every non-adjacent target has a rail from the packing above.
            val d2 = pad + width - gutter + BOX_PAD_X
            val rail = d2 + RAIL_GAP * (railOf[relation.target] ?: 0)
            // The link leaves the source's right edge 5 above its middle and runs right to the
            // rail, then along it. It returns left to 5 below the target's middle, ending at a
            // left-pointing arrowhead.
            val from = s.y + s.h / 2 - 5
            val to = t.y + t.h / 2 + 5
            d = "M${num(pad + s.w)},${num(from)}H${num(rail)}V${num(to)}H${num(pad + t.w + trim)}"
            head = marker("arrow_point", pad + t.w, to, -1.0, 0.0, "var(--_l)")
        }
        edges += "<g class=\"pele-edge\" data-id=\"${escText(relation.source.id)}-${escText(relation.target.id)}\">" +
            "<path d=\"$d\" fill=\"none\" stroke=\"var(--_l)\"/>$head</g>"
    }

    val names = LinkedHashMap<String, String>()
    for (box in model.boxes) names[box.id] = box.name

    // Appends a card at the current `y`; the first card starts 28 below the last box. Each card
    // moves `y` past itself plus CARD_GAP and may widen the drawing.
    fun card(kind: String, heading: String, frame: String, raw: String) {
        val s = if (names.containsKey(frame)) " ${names[frame]}" else ""
        val head = layoutLabel("$heading · $frame$s", false, measurer, small, textRoom, 1)
        // `rawLabel` keeps the text's own line breaks, which specifications rely on for their
        // Given/When/Then rows.
        val body = rawLabel(measurer, textRoom, raw, small)
        val w = max(cardWidth, max(head.width + BOX_PAD_X * 2, body.width + BOX_PAD_X * 2))
        val h = BOX_PAD_Y * 2 + head.height + body.height
        cards += "<g class=\"pele-em-$kind\" data-id=\"${escText(frame)}\">" +
            "<rect x=\"${num(pad)}\" y=\"${num(y)}\" width=\"${num(w)}\" height=\"${num(h)}\" fill=\"var(--_bg)\" stroke=\"var(--_b)\" style=\"rx:var(--_r)\"/>" +
            labelSvg(
                head, pad + BOX_PAD_X + head.width / 2, y + BOX_PAD_Y + head.height / 2,
                " font-size=\"${jsStr(small)}\" font-weight=\"var(--_hw)\""
            ) +
            lines(
                body.lines.map { row -> row.joinToString("") { span -> span.text } },
                pad + BOX_PAD_X, y + BOX_PAD_Y + head.height + body.lineHeight / 2 + small * 0.35,
                body.lineHeight, " font-size=\"${jsStr(small)}\""
            ) + "</g>"
        bottom = y + h
        y = bottom + CARD_GAP
        width = max(width, w)
    }
    for (note in model.notes) card("note", "Note", note.frame, note.text)
    for (spec in model.specifications) card(
        "specification", "Given / When / Then", spec.frame,
        (mutableListOf("Given  ${spec.given.joinToString(", ")}")
            .also { if (spec.`when`.isNotEmpty()) it.add("When  ${spec.`when`.joinToString(", ")}") }
            .also { it.add("Then  ${spec.then.joinToString(", ")}") }).joinToString("\n")
    )
    val totalWidth = ceil(width + pad * 2)
    // `bottom` is the last card's bottom edge, so only the bottom padding is added.
    val height = ceil(bottom + pad)
    val content = labelSvg(
        title, totalWidth / 2, pad + title.height / 2,
        " class=\"pele-title\" font-weight=\"var(--_tw)\""
    ) + edges + nodes + cards
    return Rendered(svgDocument("eventmodeling", totalWidth, height, size, options, model, content), totalWidth, height, ArrayList())
}

/** Lays out raw text as a literal label that keeps its line breaks. */
private fun rawLabel(measurer: TextMeasurer, textRoom: Double, raw: String, fontSize: Double, style: Int = 0): Label =
    literalLabel(decodeEntities(raw), measurer, fontSize, textRoom, style)
