/*
 * Draws railroad diagrams as SVG text. measure folds each rule's definition tree into Box values
 * that carry a width, a height above the baseline (up) and a height below it (down); when a width
 * budget is set, over-wide sequences are folded into stacked rows. place walks the box tree with
 * an explicit stack. It appends SVG path data to the shared tracks and arrows strings and node
 * markup to ink. draw clears those strings before each rule, wraps them into one group per rule,
 * stacks the rules below an optional title and sizes the document from the widest rule.
 */
package pele.diagrams.railroad

import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.tighten
import pele.diagrams.common.titleRoom
import pele.js.JsRegExp
import pele.js.jsReplace
import pele.js.jsRound
import pele.js.jsSlice
import pele.js.jsStr
import pele.js.truthy
import pele.svg.esc
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.svgDocument
import pele.text.decodeEntities
import pele.text.defaultMeasurer
import pele.text.layoutLabel

/** Straight track before and after each rule's diagram. */

private const val LEAD: Double = 12.0


/** Gap between a rule's name and the start of its track. */

private const val HEAD_GAP: Double = 6.0


/** Space below each track. */

private const val RULE_GAP: Double = 15.0 + 3.0


/** Font size of repetition counts. */

private const val COUNT_SIZE: Double = 12.0


/** Length of the arrowheads drawn on loops and folded rows. */

private const val ARROW: Double = 7.0

/**
 * RE_CONTROL finds every newline, carriage return and tab; RE_AMP finds every ampersand; RE_SPACES
 * matches text made only of one or more spaces.
 */
private val RE_CONTROL = JsRegExp("[\\n\\r\\t]", "g")
private val RE_AMP = JsRegExp("&", "g")
private val RE_SPACES = JsRegExp("^ +$")


/**
 * Reads a number from the nested railroad section of config. Only a non-negative Double counts,
 * and it is capped at max, so a fontSize of 300 with max 200 gives 200. A missing key, a negative
 * value or a non-Double value such as an Int gives fallback.
 */
private fun option(config: Map<String, Any?>, key: String, fallback: Double, max: Double): Double {
    val sub = config["railroad"] as? Map<*, *>
    val value = sub?.get(key)
    return if (value is Double && value >= 0) min(value, max) else fallback
}


/** Control characters shown as escapes; entities decoded when the text carries the `¶ß` marker. */

private fun shown(text: String): String {
    // With the marker present, every ampersand is escaped to &amp; before decodeEntities runs;
    // without the marker the text is used unchanged.
    val smart = if (text.contains("¶ß")) decodeEntities(jsReplace(text, RE_AMP, "&amp;")) else text
    // Each newline, carriage return and tab then becomes a visible two-character escape, so a
    // terminal holding a newline is drawn as a backslash and n rather than breaking the label.
    return jsReplace(smart, RE_CONTROL) { m ->
        when (m.value) {
            "\n" -> "\\n"
            "\r" -> "\\r"
            else -> "\\t"
        }
    }
}

/**
 * Reverses list in place from index from to the end and leaves earlier entries alone; place uses
 * it to flip the entries it just pushed.
 */
private fun <T> reverse(list: MutableList<T>, from: Int) {
    var j = list.size - 1
    var i = from
    while (i < j) {
        val held = list[i]
        list[i] = list[j]
        list[j] = held
        i++
        j--
    }
}

/** Rounds up to the next even number. */

private fun even(value: Double): Double = ceil(value / 2) * 2


/** A labelled box of the fixed row height. */

private fun leaf(kind: Int, text: String, id: String, style: Int, m: Metrics): Box {
    // Leaves sit centred on the baseline, with half the row height above and half below.
    val half = m.height / 2
    // Width is the measured text plus padding on both sides, rounded up to even, but never
    // narrower than the row height, so a one-character label becomes a square; text 13.2 wide with
    // padding 12 gives even(37.2) = 38.
    val width = max(even(m.measurer.width(text, m.size, style) + 2 * m.padding), m.height)
    return Box(kind, width, half, half, emptyList(), text, id, 0.0)
}


/** A repetition spelled as a symbol. */

private fun count(min: Double, max: Double): String {
    // A loop with a minimum of at most one and no upper bound needs no label, so this returns
    // empty text and the loop is drawn bare.
    if (max == Double.POSITIVE_INFINITY && min <= 1) return ""

    // Finite values print through jsStr; an infinite one prints as ∞.
    fun text(value: Double): String = if (abs(value) <= Double.MAX_VALUE) jsStr(value) else "∞"

    // Cases in order: min 3 and max 3 give 3×; an unbounded max gives ≥2×; min 0 gives ≤4×;
    // otherwise a range such as 2–5×. Equal bounds are checked first, so min 0 with max 0 gives
    // 0×.
    return when {
        min == max -> text(min) + "×"
        max == Double.POSITIVE_INFINITY -> "≥" + text(min) + "×"
        min == 0.0 -> "≤" + text(max) + "×"
        else -> text(min) + "–" + text(max) + "×"
    }
}


/** Offset of a branch below the one above it, at least two arcs down from the entry track. */

private fun below(offset: Double, above: Box, branch: Box, m: Metrics): Double =
    max(offset + above.down + m.sep + branch.up, 2 * m.arc)


/** Optional / skip: the child with a bypass rail above it. */

private fun bypass(kid: Box, m: Metrics): Box {
    // The rail sits reach above the baseline: clear of the child's top by sep, but at least two
    // arcs high so both curves fit. The same value is stored as the box's reach for place.
    val reach = max(kid.up + m.sep, 2 * m.arc)
    // Four arcs of width are added: two to curve up into the rail and two to come back down.
    return Box(Kind.Bypass, kid.width + 4 * m.arc, reach, kid.down, listOf(kid), "", "", reach)
}


/**
 * Fold the node tree into boxes. Innermost first: every box knows its
 * size before its parent asks.
 */

private fun measure(root: RailroadNode, m: Metrics, room: Double = Double.POSITIVE_INFINITY): Box {
    // Width budgets handed down breadth-first, only when the room is finite.
    val budgets = IdentityHashMap<RailroadNode, Double>()
    // Queue of node and budget pairs; i walks it while it grows, so parents get their budgets
    // before their children.
    val pending = mutableListOf<Pair<RailroadNode, Double>>(root to room)
    var i = 0
    // With no finite room the loop is skipped and budgets stays empty, so every node is measured
    // with unlimited room.
    while (room != Double.POSITIVE_INFINITY && i < pending.size) {
        val (node, width) = pending[i]
        budgets[node] = width
        // Width taken by the rails around each kind of node; a repetition allowed zero times also
        // gets a bypass, hence six arcs rather than two.
        val around = when {
            node.type == "choice" || node.type == "optional" -> 4 * m.arc
            node is RailroadNode.Repetition -> if (node.min == 0.0) 6 * m.arc else 2 * m.arc
            node.type == "sequence" -> 6 * m.arc
            else -> 0.0
        }
        // Each child gets its parent's budget less those rails, but never below 40; room 263 in a
        // sequence with arc 6 gives 263 - 36 = 227.
        parts(node).forEach { pending.add(it to max(40.0, width - around)) }
        i++
    }
    // fold receives parts as the child accessor and builds each box from its node and the finished
    // boxes of that node's children.
    return fold(
        root,
        ::parts,
    ) { node, kids ->
        val room = budgets[node] ?: Double.POSITIVE_INFINITY
        var it: Box
        when (node) {
            is RailroadNode.Terminal -> {
                val text = shown(node.value)
                // A terminal of only spaces would be invisible, so each space is shown as ␣; mixed
                // text keeps its spaces.
                val value = if (RE_SPACES.test(text)) "␣".repeat(text.length) else text
                it = leaf(Kind.Terminal, value, "", 4, m)
            }
            is RailroadNode.Nonterminal -> it = leaf(Kind.NonTerminal, shown(node.name), node.name, 0, m)
            is RailroadNode.Special -> it = leaf(Kind.Special, "? " + shown(node.text) + " ?", "", 2, m)

            is RailroadNode.Sequence -> {
                // The run's width is each child's width plus one gap between neighbours, so kids
                // 30, 40 and 50 wide with gap 16 give 152. Up and down take the tallest child on
                // each side.
                var width = max(0, kids.size - 1) * m.gap
                var up = 0.0
                var down = 0.0
                for (k in kids) {
                    width += k.width
                    up = max(up, k.up)
                    down = max(down, k.down)
                }
                val seq = Box(Kind.Sequence, width, up, down, kids, "", "", 0.0)
                // Fold into rows only when the run is too wide and has at least two kids.
                if (width <= room || kids.size < 2) {
                    it = seq
                } else {
                    // Greedy packing: kids go left to right into rows no wider than the budget
                    // less six arcs for the return rails.
                    val rows = mutableListOf<Box>()
                    var row = mutableListOf<Box>()
                    var rowW = 0.0

                    // Closes the current row as a Sequence box, sized like an unfolded run, and
                    // starts an empty row.
                    fun flush() {
                        var rowUp = 0.0
                        var rowDown = 0.0
                        for (k in row) {
                            rowUp = max(rowUp, k.up)
                            rowDown = max(rowDown, k.down)
                        }
                        rows.add(Box(Kind.Sequence, rowW, rowUp, rowDown, row, "", "", 0.0))
                        row = mutableListOf()
                        rowW = 0.0
                    }
                    for (k in kids) {
                        // A new row starts only when the current one already holds something, so a
                        // kid wider than the budget still gets a row of its own.
                        if (row.size > 0 && rowW + m.gap + k.width > max(40.0, room - 6 * m.arc)) flush()
                        rowW += (if (row.size > 0) m.gap else 0.0) + k.width
                        row.add(k)
                    }
                    flush()
                    // If everything fits on one row, folding gains nothing and the plain run is
                    // kept.
                    if (rows.size < 2) {
                        it = seq
                    } else {
                        var w = 0.0
                        var h = 0.0
                        for (k in rows.indices) {
                            w = max(w, rows[k].width)
                            // Rows are spaced by the upper row's down, the row gap and the lower
                            // row's up; the gap is at least two arcs so the return rail can turn.
                            // With up and down 15, sep 10 and arc 10, each step is 15 + 20 + 15 =
                            // 50.
                            if (k != 0) h += rows[k - 1].down + max(m.sep, 2 * m.arc) + rows[k].up
                        }
                        // The folded box keeps the first row's baseline, its down covers every
                        // later row, and six extra arcs of width hold the entry lead and the
                        // return rails.
                        it = Box(Kind.Folded, w + 6 * m.arc, rows[0].up, h + rows[rows.size - 1].down, rows, "", "", 0.0)
                    }
                }
            }

            is RailroadNode.Choice -> {
                var width = 0.0
                var height = 0.0
                // Branches stack downward from the first, which stays on the baseline; height ends
                // as the offset of the last branch's baseline.
                for (k in kids.indices) {
                    width = max(width, kids[k].width)
                    if (k > 0) height = below(height, kids[k - 1], kids[k], m)
                }
                // Width is the widest branch plus four arcs for the curves out and back; an empty
                // choice gets zero up and zero down.
                it = Box(
                    Kind.Choice,
                    width + 4 * m.arc,
                    if (kids.size > 0) kids[0].up else 0.0,
                    kids.getOrNull(kids.size - 1)?.let { height + it.down } ?: 0.0,
                    kids,
                    "",
                    "",
                    0.0,
                )
            }

            is RailroadNode.Optional -> it = bypass(kids[0], m)

            is RailroadNode.Repetition -> {
                val min = node.min
                val max = node.max
                val kid = kids[0]
                // Exactly once is no repetition, so the child box is used directly with no loop.
                if (min == 1.0 && max == 1.0) it = kid else {
                    val text = count(min, max)
                    // The return loop runs reach below the baseline, clear of the child's bottom
                    // by sep and at least two arcs deep.
                    val reach = max(kid.down + m.sep, 2 * m.arc)
                    // The count label is measured at its own font size and widens the loop when it
                    // is wider than the child.
                    val label = if (text == "") 0.0 else even(m.measurer.width(text, COUNT_SIZE, 0))
                    // Down adds room under the loop: 4.5 when the loop is bare, or RULE_GAP when
                    // count text is drawn beneath it.
                    val loop = Box(
                        Kind.Loop,
                        max(kid.width, label) + 2 * m.arc,
                        kid.up,
                        reach + if (text == "") 4.5 else RULE_GAP,
                        listOf(kid),
                        text,
                        "",
                        reach,
                    )
                    // With a zero minimum the loop is itself wrapped in a bypass, so the whole
                    // repetition can be skipped.
                    it = if (min == 0.0) bypass(loop, m) else loop
                }
            }
        }
        it
    }
}

/**
 * draw runs inside tighten, which supplies the tight flag; in tight mode the gap, the arc, the
 * title room and the rule widths are limited.
 */
public fun renderRailroad(model: RailroadModel, config: Map<String, Any?>, options: RenderOptions): Rendered =
    tighten(options) { tight -> draw(model, config, options, tight) }

private fun draw(model: RailroadModel, config: Map<String, Any?>, options: RenderOptions, tight: Boolean): Rendered {
    // 16 is the font size used when the options give none.
    val base = options.fontSize ?: 16.0
    val given = option(config, "fontSize", 0.0, 200.0)
    // A configured font size sets both the node text and the rule names.
    val size = if (truthy(given)) given else jsRound(base * 0.875)
    val headSize = if (truthy(given)) given else base
    // A negative value marks the padding as not configured.
    val padding = option(config, "padding", -1.0, 200.0)
    val lineHeight = jsRound(size * 1.5)
    // Row height is the line height plus 9, or plus twice a configured padding, rounded up to
    // even. Size 14 gives a line height of 21 and even(30) = 30; padding 5 gives even(31) = 32. In
    // tight mode the gap is capped at 12 and the arc at 6.
    val m = Metrics(
        measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono),
        size = size,
        padding = if (padding < 0.0) 12.0 else padding,
        height = even(
            lineHeight + if (padding < 0.0) 9.0 else 2 * padding,
        ),
        gap = min(option(config, "horizontalSeparation", 16.0, 500.0), if (tight) 12.0 else Double.POSITIVE_INFINITY),
        sep = option(config, "verticalSeparation", 10.0, 500.0),
        arc = min(option(config, "arcRadius", 10.0, 200.0), if (tight) 6.0 else Double.POSITIVE_INFINITY),
    )
    val sub = config["railroad"] as? Map<*, *>
    // Markers are dropped only when showMarkers is exactly false; a radius of 0 then suppresses
    // the marker circles further down.
    val radius = if (sub?.get("showMarkers") == false) 0.0 else option(config, "markerRadius", 4.0, 50.0)
    val strokeWidth = option(config, "strokeWidth", 0.0, 20.0)
    // The stroke-width attribute is written only for a positive width; otherwise no attribute is
    // emitted.
    val stroke = if (strokeWidth > 0.0) " stroke-width=\"" + num(strokeWidth) + "\"" else ""
    val pad = options.padding ?: 8.0

    val arc = m.arc
    val A = num(arc)

    // Builds an SVG relative arc of radius arc that ends one radius away on each axis; dx and dy
    // supply the signs and sweep the turning direction.
    fun turn(sweep: Int, dx: String, dy: String): String = "a$A,$A 0 0 $sweep $dx$A,$dy${A}"
    // Quarter-circle segments for each kind of corner.
    val eastToSouth = turn(1, "", "")
    val southToEast = turn(0, "", "")
    val eastToNorth = turn(0, "", "-")
    val northToEast = turn(1, "", "-")
    // loopDown and loopUp head west, for the loop ends where the return track runs backwards.
    val loopDown = turn(0, "-", "")
    val loopUp = turn(0, "-", "-")

    val title = layoutLabel(
        model.title,
        false,
        m.measurer,
        base,
        if (tight) titleRoom(options) else 4000.0,
        1,
    )
    // The title band plus 16 of spacing is reserved above the first rule only when the title has
    // height.
    val gutter = if (title.height > 0) title.height + 16 else 0.0

    val headHeight = jsRound(headSize * 1.5)
    // Text is drawn 0.35 of the font size below the box's centre line so that it sits vertically
    // centred.
    val textShift = size * 0.35
    val boxTop = m.height / 2

    // Accumulate SVG path data and node markup as text, per rule.
    var tracks = ""
    var arrows = ""
    var ink = ""

    fun line(x1: Double, y: Double, x2: Double) {
        // Zero-length and backward spans are skipped, so no empty subpaths are written.
        if (x2 > x1) tracks += "M${num(x1)},${num(y)}H${num(x2)}"
    }

    // Draws a box tree with an explicit stack; children are popped in left-to-right order.
    fun place(root: Box, left: Double, baseline: Double) {
        // boxes is the stack of pending boxes; at holds each box's x and then its y, so each pop
        // takes y before x.
        val boxes = ArrayList<Box>()
        boxes.add(root)
        val at = ArrayList<Double>()
        at.add(left)
        at.add(baseline)
        while (boxes.size > 0) {
            val box = boxes.removeAt(boxes.size - 1)
            val y = at.removeAt(at.size - 1)
            val x = at.removeAt(at.size - 1)
            val kids = box.kids
            val right = x + box.width
            when (box.kind) {
                // Kids are pushed right to left, so the first kid ends on top of the stack and
                // pops first; the gap to the left of each kid after the first is drawn as a
                // straight line.
                Kind.Sequence -> {
                    var kx = right
                    for (i in kids.indices.reversed()) {
                        kx -= kids[i].width
                        boxes.add(kids[i])
                        at.add(kx)
                        at.add(y)
                        if (i > 0) line(kx - m.gap, y, kx)
                        kx -= m.gap
                    }
                    continue
                }
                Kind.Choice -> {
                    // Branches are centred in the inner width between the two pairs of arcs;
                    // railIn and railOut are the vertical rails on each side.
                    val inner = box.width - 4 * arc
                    val railIn = x + arc
                    val railOut = right - arc
                    val from = boxes.size
                    var offset = 0.0
                    for (i in kids.indices) {
                        val kid = kids[i]
                        if (i > 0) offset = below(offset, kids[i - 1], kid, m)
                        val ky = y + offset
                        val kx = x + 2 * arc + (inner - kid.width) / 2
                        val last = i == kids.lastIndex
                        // The first branch continues the main line. The last branch draws both
                        // full side rails: it curves down from the entry to its own baseline, and
                        // on the right it climbs back to the exit. Middle branches start on the
                        // left rail drawn by the last branch and end on the right rail, so they
                        // draw only their own curves.
                        when {
                            i == 0 -> {
                                line(x, y, kx)
                                line(kx + kid.width, y, right)
                            }

                            // Horizontal stubs are drawn only for branches narrower than the
                            // widest, whose edges meet the curve ends exactly at railIn + arc.
                            last ->
                                tracks +=
                                    "M${num(x)},${num(y)}${eastToSouth}V${num(ky - arc)}${southToEast}" +
                                        (if (kx > railIn + arc) "H${num(kx)}" else "") +
                                        "M${num(kx + kid.width)},${num(ky)}" +
                                        (if (kx > railIn + arc) "H${num(railOut - arc)}" else "") +
                                        "${eastToNorth}V${num(y + arc)}${northToEast}"
                            else ->
                                tracks +=
                                    "M${num(railIn)},${num(ky - arc)}${southToEast}" +
                                        (if (kx > railIn + arc) "H${num(kx)}" else "") +
                                        "M${num(kx + kid.width)},${num(ky)}" +
                                        (if (kx > railIn + arc) "H${num(railOut - arc)}" else "") +
                                        eastToNorth
                        }
                        // Each kid pushes its y before its x here, the reverse of the usual order.
                        boxes.add(kid)
                        at.add(ky)
                        at.add(kx)
                    }
                    // Reversing both tails makes the first branch pop first and turns each pair
                    // back into x then y; at holds two entries per box, hence 2 * from. Pushes yA
                    // xA yB xB become xB yB xA yA, so A pops first with yA, xA.
                    reverse(boxes, from)
                    reverse(at, 2 * from)
                    continue
                }
                Kind.Bypass -> {
                    val kid = kids[0]
                    val kx = x + 2 * arc
                    line(x, y, kx)
                    line(kx + kid.width, y, right)
                    // The rail leaves the entry at x, climbs to reach above the baseline, crosses
                    // above the child and comes down to rejoin the line at the right edge.
                    tracks +=
                        "M${num(x)},${num(y)}${eastToNorth}V${num(y - box.reach + arc)}${northToEast}" +
                            "H${num(right - 2 * arc)}${eastToSouth}V${num(y - arc)}${southToEast}"
                    boxes.add(kid)
                    at.add(kx)
                    at.add(y)
                    continue
                }
                Kind.Loop -> {
                    val kid = kids[0]
                    // The child is centred, which matters when a count label has made the loop
                    // wider than the child.
                    val kx = x + (box.width - kid.width) / 2
                    val loopY = y + box.reach
                    val middle = x + box.width / 2
                    line(x, y, kx)
                    line(kx + kid.width, y, right)
                    // The return track starts one arc in from each end of the main line, hangs
                    // down to loopY and comes back up on the right.
                    tracks +=
                        "M${num(x + arc)},${num(y)}${loopDown}V${num(loopY - arc)}${southToEast}" +
                            "H${num(right - arc)}${eastToNorth}V${num(y + arc)}${loopUp}"
                    // A filled triangle at the loop's middle, with its tip to the left, shows
                    // travel back toward the start.
                    arrows += "M${num(middle - ARROW / 2)},${num(loopY)}l${jsStr(ARROW)}," +
                        "${jsStr(-ARROW / 2)}v${jsStr(ARROW)}z"
                    if (box.text != "") {
                        // The count text sits under the loop, one count size plus 3 below its
                        // track.
                        ink +=
                            "<text class=\"pele-edge-label pele-count\" x=\"${num(middle)}\" " +
                                "y=\"${num(loopY + COUNT_SIZE + 3)}\" font-size=\"${jsStr(COUNT_SIZE)}\" " +
                                "fill=\"var(--_m)\">${esc(box.text)}</text>"
                    }
                    boxes.add(kid)
                    at.add(kx)
                    at.add(y)
                    continue
                }
                Kind.Folded -> {
                    // Every row starts two arcs in from the left edge; the first row stays on the
                    // entry baseline.
                    val start = x + 2 * arc
                    val from = boxes.size
                    var offset = 0.0
                    line(x, y, start)
                    for (i in kids.indices) {
                        val kid = kids[i]
                        val ky = y + offset
                        boxes.add(kid)
                        at.add(ky)
                        at.add(start)
                        if (i + 1 < kids.size) {
                            val next = kids[i + 1]
                            // Uses the same row spacing as measure, so the rows land where the
                            // folded box's height expects them.
                            val nextOffset = offset + kid.down + max(m.sep, 2 * arc) + next.up
                            val mid = y + offset + kid.down + max(m.sep, 2 * arc) / 2
                            // Between rows the track runs right to two arcs short of the edge,
                            // drops halfway into the gap, runs back left to one arc in, then drops
                            // to the next row's baseline and enters it.
                            tracks +=
                                "M${num(start + kid.width)},${num(ky)}H${num(right - 2 * arc)}" +
                                    "V${num(mid)}H${num(x + arc)}V${num(y + nextOffset)}H${num(start)}"
                            // An eastward arrowhead with its tip at the start of the next row
                            // marks where the track re-enters.
                            arrows += "M${num(start - ARROW)},${num(y + nextOffset - ARROW / 2)}" +
                                "l${jsStr(ARROW)},${jsStr(ARROW / 2)}l${jsStr(-ARROW)},${jsStr(ARROW / 2)}z"
                            offset = nextOffset
                        } else {
                            // The last row's track runs to one arc short of the right edge and
                            // climbs back to the entry baseline, so the box exits on the line it
                            // entered.
                            tracks += "M${num(start + kid.width)},${num(ky)}H${num(right - arc)}V${num(y)}H${num(right)}"
                        }
                    }
                    reverse(boxes, from)
                    reverse(at, 2 * from)
                    continue
                }
                else -> {
                    val text = box.text

                    // SVG collapses leading, trailing and doubled spaces unless xml:space is set
                    // to preserve.
                    val space =
                        if (
                            text.startsWith(" ") || text.endsWith(" ") || text.contains("  ")
                        ) {
                            " xml:space=\"preserve\""
                        } else {
                            ""
                        }
                    val shape = "<rect x=\"${num(x)}\" y=\"${num(y - boxTop)}\" " +
                        "width=\"${num(box.width)}\" height=\"${num(m.height)}\""
                    val label = "<text x=\"${num(x + box.width / 2)}\" y=\"${num(y + textShift)}\"$space"

                    // Terminals get corners of half the row height, which rounds their ends, and a
                    // monospace font. Specials strip the "? " and " ?" added in measure with
                    // jsSlice(2, -2) and draw them as muted tspans.
                    when (box.kind) {
                        Kind.Terminal -> {
                            ink += "<g class=\"pele-node pele-terminal\">$shape rx=\"${num(boxTop)}\" " +
                                "fill=\"var(--_s)\" stroke=\"var(--_b)\"$stroke/>" +
                                "$label font-family=\"var(--_fm)\">${esc(text)}</text></g>"
                        }
                        Kind.NonTerminal -> {
                            // Nonterminals carry their name in data-id, built the same way as each
                            // rule group's data-id.
                            ink += "<g class=\"pele-node pele-nonterminal\" data-id=\"" +
                                "${escText(box.id)}\">$shape fill=\"var(--_bg)\" stroke=\"var(--_b)\"" +
                                "$stroke style=\"rx:var(--_r)\"/>$label>${esc(text)}</text></g>"
                        }
                        else ->
                            ink +=
                                "<g class=\"pele-node pele-special\">$shape fill=\"var(--_bg)\" " +
                                    "stroke=\"var(--_b)\" stroke-dasharray=\"4 3\"$stroke " +
                                    "style=\"rx:var(--_r)\"/>$label font-style=\"italic\">" +
                                    "<tspan fill=\"var(--_m)\">? </tspan>${esc(text.jsSlice(2, -2))}" +
                                    "<tspan fill=\"var(--_m)\"> ?</tspan></text></g>"
                    }
                }
            }
        }
    }

    // top is where the next rule's name band starts, below the padding and title band; width
    // starts at the title's width.
    var rules = ""
    var top = pad + gutter
    var width = title.width
    var bottom = pad + title.height
    for (rule in model.rules) {
        val definition = rule.definition
        val max =
            if (tight) {
                // In tight mode each diagram is limited to the maximum width less padding, both
                // marker diameters, both LEAD stretches and one unit, but never below 80; the
                // default 320 with pad 8 and radius 4 gives 320 - 16 - 16 - 24 - 1 = 263.
                max(80.0, (options.maxWidth ?: 320.0) - 2 * pad - 4 * radius - 24.0 - 1)
            } else {
                Double.POSITIVE_INFINITY
            }
        val box = measure(definition, m, max)
        val name = shown(rule.name)

        // The baseline leaves room for the name band, HEAD_GAP and the box's height above its
        // track.
        val baseline = top + headHeight + HEAD_GAP + box.up

        // The track starts just after the start marker, whose centre is at pad + radius.
        val start = pad + 2 * radius
        val left = start + LEAD
        val end = left + box.width + LEAD
        // The shared accumulators are cleared so that each rule's group holds only its own paths
        // and nodes.
        tracks = ""
        arrows = ""
        ink = ""
        line(start, baseline, left)
        line(left + box.width, baseline, end)
        place(box, left, baseline)

        val markers = if (radius > 0.0) {
            "<circle class=\"pele-marker pele-start\" cx=\"${num(pad + radius)}\" cy=\"${num(baseline)}\" " +
                "r=\"${num(radius)}\" fill=\"var(--_l)\"/>" +
                "<circle class=\"pele-marker pele-end\" cx=\"${num(end + radius)}\" cy=\"${num(baseline)}\" " +
                "r=\"${num(radius)}\" fill=\"var(--_l)\"/>"
        } else {
            ""
        }
        // The rule name is centred in its band with the same 0.35 shift used for node text.
        rules +=
            "<g class=\"pele-rule\" data-id=\"${escText(rule.name)}\"><text class=\"pele-rule-name\" " +
                "x=\"${num(pad)}\" y=\"${num(top + headHeight / 2 + headSize * 0.35)}\" " +
                "font-size=\"${num(headSize)}\" font-weight=\"var(--_hw)\" text-anchor=\"start\">" +
                "${esc(name)}</text><path class=\"pele-edge pele-track\" d=\"${tracks}\" " +
                "fill=\"none\" stroke=\"var(--_l)\"$stroke/>" +
                (if (arrows != "") "<path class=\"pele-marker\" d=\"$arrows\" fill=\"var(--_l)\"/>" else "") +
                markers +
                ink +
                "</g>"
        // Width tracks the furthest right edge over all rules, measured from pad and including the
        // end marker, or the rule name if that is wider.
        width = max(width, max(end + 2 * radius - pad, m.measurer.width(name, headSize, 1)))
        bottom = baseline + box.down
        // The next rule starts sep plus RULE_GAP below this rule's lowest point.
        top = bottom + m.sep + RULE_GAP
    }
    // Both sizes are rounded up and include padding on each side; with no rules, the title alone
    // sets them.
    val totalWidth = ceil(width + 2 * pad)
    val totalHeight = ceil(bottom + pad)
    // The rules group is shifted by half a unit so one-unit strokes on whole coordinates fall on
    // pixel centres. It also sets the node font size and centred text anchor shared by all labels.
    val content =
        labelSvg(
            title,
            totalWidth / 2,
            pad + title.height / 2,
            " class=\"pele-title\" font-weight=\"var(--_tw)\"",
        ) +
            if (rules != "") {
                "<g class=\"pele-rules\" transform=\"translate(0.5,0.5)\" font-size=\"${num(size)}\" " +
                    "text-anchor=\"middle\">$rules</g>"
            } else {
                ""
            }
    // The document size is returned alongside the SVG, and the trailing list is returned empty.
    return Rendered(
        svgDocument(
            "railroad",
            totalWidth,
            totalHeight,
            base,
            options,
            model,
            content,
        ),
        totalWidth,
        totalHeight,
        mutableListOf(),
    )
}
