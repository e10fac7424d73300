/*
 * Lays out and draws a sequence diagram as SVG by walking the message entries twice: once for
 * horizontal sizing and once, top to bottom, for drawing. The first walk measures labels into
 * views and records the width each message or note needs between two columns. It turns those needs
 * into gaps and places the columns, and drawLayout then fills in frames, note positions and
 * re-wrapped labels. Tight mode may widen the gaps under wrapped labels and redo that layout.
 * Columns, views, frames and the single-element minX/maxX arrays are mutable state shared by every
 * step, so drawLayout must finish before the vertical walk moves a y cursor and appends SVG
 * fragments per layer; an overshoot of maxWidth after widening restarts draw with a hold on the
 * spare width.
 */
package pele.diagrams.sequence

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.breakLabel
import pele.diagrams.common.tighten
import pele.diagrams.common.titleRoom
import pele.js.jsRound
import pele.js.jsStr
import pele.svg.classNames
import pele.svg.escText
import pele.svg.esc
import pele.svg.ink
import pele.svg.labelSvg
import pele.svg.marker
import pele.svg.num
import pele.svg.resolveStyle
import pele.svg.rounded
import pele.svg.svgDocument
import pele.svg.titleLabel
import pele.text.Label
import pele.text.TextMeasurer
import pele.text.defaultMeasurer
import pele.text.layoutLabel

/**
 * Table indexed by message type (64 slots) holding the style of each type drawn as a message line;
 * a null slot means the type is drawn some other way. dotted picks the dash, head is the code
 * passed to head(), and bottom picks the side a half head spreads to. ends is folded into two
 * flags, ends != 1 and ends != 0, so only ends = 2 sets both. The loop fills 41 to 48 and, with d
 * = 10, their dotted twins 51 to 58.
 */
private val STYLES: Array<LineStyle?> = {
    val s = arrayOfNulls<LineStyle>(64)
    fun line(type: Int, dotted: Boolean, head: Int, ends: Int = 1, bottom: Boolean = false) { s[type] = LineStyle(dotted, head, ends != 1, ends != 0, bottom) }
    line(0, false, 1)
    line(1, true, 1)
    line(3, false, 2)
    line(4, true, 2)
    line(5, false, 0)
    line(6, true, 0)
    line(24, false, 3)
    line(25, true, 3)
    line(33, false, 1, 2)
    line(34, true, 1, 2)
    for (dotted in listOf(false, true)) {
        val d = if (dotted) 10 else 0
        line(41 + d, dotted, 4)
        line(42 + d, dotted, 4, 1, true)
        line(43 + d, dotted, 5)
        line(44 + d, dotted, 5, 1, true)
        line(45 + d, dotted, 4, 0)
        line(46 + d, dotted, 4, 0, true)
        line(47 + d, dotted, 5, 0)
        line(48 + d, dotted, 5, 0, true)
    }
    s
}()

/**
 * Message types that open a frame, mapped to the kind name drawn in the frame's tab and used in
 * its CSS class; 19 and 32 both open a par frame, and the kind rect is drawn as a filled rectangle
 * with no tab.
 */
private val FRAME_KIND: Map<Int, String> = mapOf(
    10 to "loop",
    12 to "alt",
    15 to "opt",
    19 to "par",
    32 to "par",
    27 to "critical",
    30 to "break",
    22 to "rect",
)

/**
 * Horizontal padding on each side of a message label between lifelines; tight mode replaces it
 * with 6.
 */
private const val MSG_PAD = 12.0
private const val SELF_W = 28.0
private const val SELF_H = 22.0
/**
 * Width of an activation bar; each nested bar shifts right by ACT_STEP, and a bar is never shorter
 * than ACT_MIN.
 */
private const val ACT_W = 10.0
private const val ACT_STEP = 4.0
private const val ACT_MIN = 14.0
private const val NOTE_GAP = 10.0
/**
 * How far a note over two columns overhangs each lifeline; tight mode uses 8.
 */
private const val NOTE_OVER = 16.0
/**
 * Padding between content and the sides of the frame around it; FRAME_NEST is the extra margin an
 * enclosing frame keeps around a nested one. Tight mode uses 12 and 6.
 */
private const val FRAME_PAD = 20.0
private const val FRAME_NEST = 10.0
/**
 * Height of a frame's kind tab; FRAME_TEXT is the least width frame labels wrap at, lowered to
 * wrapW in tight mode when that is smaller.
 */
private const val TAB_H = 20.0
private const val FRAME_TEXT = 240.0
private const val BADGE_H = 16.0
/**
 * Radius of the circle at a central-connection end; a message with one asks for four radii of
 * extra width.
 */
private const val CENTRAL_R = 4.0
private const val DASH = " stroke-dasharray=\"4 4\""

/**
 * Label of zero size, used for frames and dividers without text, so later width and height checks
 * see zero.
 */
private val NO_LABEL = Label(emptyList(), emptyList(), 0.0, 0.0, 0.0, 0.0)

/** Whether the message type is drawn as a message line. */
fun isLineMessage(type: Int?) = type != null && type >= 0 && type < STYLES.size && STYLES[type] != null

/** Numbers the line messages; an autonumber entry sets the start, the step and the visibility. */
fun numberMessages(messages: List<SeqMessage>, always: Boolean): Numbering {
    // Non-line entries keep NaN in idx and false in show. next and step carry across the whole
    // list, so each autonumber entry affects every line message after it until the next such
    // entry.
    val idx = DoubleArray(messages.size) { Double.NaN }
    val show = BooleanArray(messages.size)
    var next = 1.0
    var step = 1.0
    var visible = false
    for (i in messages.indices) {
        val m = messages[i]
        idx[i] = Double.NaN
        show[i] = false
        // An entry of type 26 carries SeqNumbering. A start or step that is null, NaN or 0 leaves
        // the current value, but visible always replaces the flag, so a later entry can hide the
        // numbers again.
        if (m.type == 26) {
            val n = m.message as SeqNumbering
            val s = n.start ?: Double.NaN
            if (s != 0.0 && !s.isNaN()) next = s
            val st = n.step ?: Double.NaN
            if (st != 0.0 && !st.isNaN()) step = st
            visible = n.visible
        } else if (isLineMessage(m.type)) {
            idx[i] = next
            // The always flag, from showSequenceNumbers, shows the index even while no autonumber
            // entry has made numbers visible.
            show[i] = visible || always
            // Rounds to two decimals after each step. With start 1 and step 0.1, the raw sum 1.1 +
            // 0.1 is 1.2000000000000002; times 100 it rounds to 120, giving exactly 1.2.
            next = jsRound((next + step) * 100) / 100
        }
    }
    // The visible flag returned is the one left by the last autonumber entry.
    return Numbering(idx, show, visible)
}

/**
 * Reads a numeric setting from the sequence config. Only a Double within 0..2000 is used; a
 * missing key, an out-of-range value or a number of another type gives the fallback.
 */
private fun option(conf: Map<String, Any>, key: String, fallback: Double): Double {
    val v = conf[key]
    return if (v is Double && v >= 0 && v <= 2000) v else fallback
}

/**
 * Draws a half arrowhead with its tip at (x, y), pointing along dir. Its back lies 8 behind the
 * tip at bx, and up (+1 or -1) picks the side of the line it spreads to: 5 for the stick form, 4.5
 * for the filled triangle. With x = 100, dir = 1 and up = -1, the filled head runs from (100, y)
 * to (92, y - 4.5) and back down to the line.
 */
private fun half(x: Double, y: Double, dir: Double, up: Double, stick: Boolean, color: String): String {
    val bx = x - dir * 8
    return if (stick) {
        "<path class=\"pele-marker\" d=\"M${num(x)},${num(y)}L${num(bx)},${num(y + up * 5)}\"/>"
    } else {
        "<path class=\"pele-marker\" d=\"M${num(x)},${num(y)}L${num(bx)},${num(y + up * 4.5)}V${num(y)}Z\" fill=\"$color\" stroke=\"none\"/>"
    }
}

/** The head drawn at one end of a message line. */
private fun head(type: Int, x: Double, y: Double, dir: Double, up: Double, color: String): String =
    when (type) {
        // Head codes come from LineStyle.head: 1 and 2 use shared markers, 3 is an open chevron 8
        // deep and 9 tall, and 4 and 5 are the filled and stick half heads. Code 0, or any other
        // code, draws nothing.
        1 -> marker("arrow_point", x, y, dir, 0.0, color)
        2 -> marker("arrow_cross", x, y, dir, 0.0, color)
        3 -> "<path class=\"pele-marker\" d=\"M${num(x - dir * 8)},${num(y - 4.5)}L${num(x)},${num(y)}L${num(x - dir * 8)},${num(y + 4.5)}\" stroke-linejoin=\"round\"/>"
        4 -> half(x, y, dir, up, stick = false, color = color)
        5 -> half(x, y, dir, up, stick = true, color = color)
        else -> ""
    }

/**
 * Distance by which draw moves a line end back from a head tip: 7 for head 1, 4 for head 2, and
 * none for the path heads 3 to 5 or for no head.
 */
private fun trimFor(type: Int): Double = when (type) {
    1 -> 7.0
    2 -> 4.0
    else -> 0.0
}

/**
 * tighten is handed a function that draws with the tight flag it supplies; draw may call itself
 * again with a hold when tight widening overshoots maxWidth.
 */
fun renderSequence(db: SeqDb, config: Map<String, Any?>, options: RenderOptions): Rendered =
    tighten(options) { tight -> draw(db, config, options, tight) }

/**
 * hold is width taken off the spare room before tight widening, and byNeed allows the proportional
 * spread; only the retry at the end of this function sets them.
 */
private fun draw(
    db: SeqDb, config: Map<String, Any?>, options: RenderOptions, tight: Boolean,
    hold: Double = 0.0, byNeed: Boolean = true,
): Rendered {
    // Settings live under the sequence key. A missing or non-map value gives an empty map, so
    // every option() call falls back to its default.
    @Suppress("UNCHECKED_CAST")
    val conf = config["sequence"] as? Map<String, Any> ?: emptyMap()

    val size = options.fontSize ?: 16.0
    // Message labels use the small size, and badges and frame tabs use tiny, both rounded: with
    // the default 16 these are 14 and 12.
    val small = jsRound(size * 0.875)
    val tiny = jsRound(size * 0.75)
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val mono = options.monospace?.contains("messages") == true
    // When the monospace option lists messages, message labels are measured through a wrapper that
    // sets bit 4 in the style argument; all other text keeps the plain measurer.
    val msgMeasurer: TextMeasurer = if (mono) TextMeasurer { t, s, st -> measurer.width(t, s, st or 4) } else measurer

    val icons = options.icons
    val pad = options.padding ?: 8.0
    // Footer copies of the actors are drawn unless mirrorActors is exactly false.
    val mirror = conf["mirrorActors"] != false
    val rightAngles = conf["rightAngles"] == true

    // In tight mode the margins and sizes are capped to compact values
    val actorMargin = min(option(conf, "actorMargin", 40.0), if (tight) 8.0 else Double.POSITIVE_INFINITY)
    val minW = min(option(conf, "width", 64.0), if (tight) 48.0 else Double.POSITIVE_INFINITY)
    val minH = option(conf, "height", jsRound(size * 1.5) + 20)
    // wrapW is the width labels wrap at. In tight mode it is each column's share of maxWidth, less
    // the margin and 24, and never below 32. For example, maxWidth 320, pad 8, three actors and
    // margin 8 give (320 - 16) / 3 - 8 - 24 ≈ 69.3, which is below the default 160.
    val wrapW = min(option(conf, "width", 160.0), if (tight) max(32.0, ((options.maxWidth ?: 320.0) - 2 * pad) / max(1.0, db.actors.size.toDouble()) - actorMargin - 24) else Double.POSITIVE_INFINITY)
    // Vertical space above a message label is messageMargin minus 21, at least 4, so the default
    // 35 gives 14.
    val msgGap = max(4.0, 14 + option(conf, "messageMargin", 35.0) - 35)
    val notePad = min(option(conf, "noteMargin", 10.0), if (tight) 6.0 else Double.POSITIVE_INFINITY)
    val boxPad = min(option(conf, "boxMargin", 10.0), if (tight) 6.0 else Double.POSITIVE_INFINITY)
    // -1 and 1 pin message labels to the left or right end of their line; any other value centres
    // them.
    val align = if (conf["messageAlign"] == "left") -1 else if (conf["messageAlign"] == "right") 1 else 0
    val msgPad = MSG_PAD.let { if (tight) 6.0 else it }
    val noteOver = NOTE_OVER.let { if (tight) 8.0 else it }
    val framePad = FRAME_PAD.let { if (tight) 12.0 else it }
    val frameNest = FRAME_NEST.let { if (tight) 6.0 else it }

    val messages = db.messages
    val n = messages.size
    val numbering = numberMessages(messages, conf["showSequenceNumbers"] == true)

    // With hideUnusedParticipants on, only actors named as the from or to of some entry get a
    // column; otherwise used is null and every actor is kept.
    val used: Set<String?>? = if (conf["hideUnusedParticipants"] == true) {
        val set = HashSet<String?>()
        for (m in messages) {
            set.add(m.from)
            set.add(m.to)
        }
        set
    } else null
    // Index of the next line message at or after each position; created and destroyed actors anchor to it
    val nextLine = IntArray(n + 1)
    nextLine[n] = -1
    // Filled from the end. For entries [non-line, line, non-line], nextLine is [1, 1, -1, -1].
    for (i in n - 1 downTo 0) nextLine[i] = if (isLineMessage(messages[i].type)) i else nextLine[i + 1]

    val cols = ArrayList<Column>()
    val colOf = LinkedHashMap<String, Int>()
    for ((id, actor) in db.actors) {
        if (used != null && id !in used) continue
        val kind = actorKind(actor.type)
        val label = drawText(wrapW, measurer, tight, actor.description, size, actor.wrap)
        val created = db.createdActors[id]
        val destroyed = db.destroyedActors[id]
        // A created actor's head anchors to the first line message at or after its recorded index
        // (clamped to n), and only if that message targets the actor. Otherwise createAt stays -1
        // and the head sits in the top row.
        var createAt = if (created == null) -1 else nextLine[minOf(created, n)]
        if (createAt >= 0 && messages[createAt].to != id) createAt = -1
        var destroyAt = if (destroyed == null) -1 else nextLine[minOf(destroyed, n)]
        // Destruction also anchors to the next line message, which may have the actor at either
        // end.
        if (destroyAt >= 0 && messages[destroyAt].to != id && messages[destroyAt].from != id) destroyAt = -1
        // The numeric placeholders here are overwritten later: x by drawPlace, top and lifeStart
        // before the vertical walk, and the lifeline end by destroy.
        val col = Column(id, actor, kind, label, actorSize(kind, label, minW, minH, if (tight) 8.0 else 16.0),
            0.0, createAt, destroyAt, 0.0, 0.0, -1.0, ArrayList())
        // colOf maps each kept actor id to its column index, in insertion order.
        colOf[id] = cols.size
        cols.add(col)
    }
    val last = cols.size - 1

    // First pass: label sizes and the width each message needs between its columns
    val needs = HashMap<Int, Double>() // key is lo * cols.size + hi, value the width needed from column lo to column hi
    // views holds what the layout knows of each entry drawn between columns; sized caches labels
    // re-wrapped at other widths, per entry.
    val views = arrayOfNulls<View>(n)
    val sized = arrayOfNulls<MutableMap<Double, Label>>(n)
    for (i in 0 until n) {
        val m = messages[i]
        val a = m.from?.let { colOf[it] }
        val b = m.to?.let { colOf[it] }
        // An entry whose from or to has no column, because it is hidden or absent, gets no view
        // and is skipped by every later step that needs one.
        if (a == null || b == null) continue
        // Only text payloads are sized. Entries whose message is some other object, such as a
        // numbering entry, get no view.
        val text = m.message as? String ?: continue
        when {
            m.type == 2 -> {
                val label = drawText(wrapW, measurer, tight, text, small, m.wrap)
                val w = label.width + 2 * notePad
                when (m.placement) {
                    // A note beside an actor asks for its width plus 30 on that side. drawNeed
                    // drops the request when the neighbour would be off either end, as with column
                    // -1.
                    0 -> drawNeed(last, cols, needs, a - 1, a, w + 20 + 10)
                    1 -> drawNeed(last, cols, needs, a, a + 1, w + 20 + 10)
                    else -> if (a == b) {
                        drawNeed(last, cols, needs, a - 1, a, w / 2 + 10)
                        drawNeed(last, cols, needs, a, a + 1, w / 2 + 10)
                    } else drawNeed(last, cols, needs, min(a, b), max(a, b), w - 2 * noteOver)
                }
                views[i] = View(2, a, b, label, 0.0, w)
            }

            isLineMessage(m.type) -> {
                val label = drawMessageText(wrapW, small, msgMeasurer, measurer, tight, text, m.wrap)
                val badge = drawBadgeWidth(numbering, measurer, tiny, i)
                if (a == b) {
                    // A self message loops out to the right, so only the gap to the next column
                    // must hold the loop, label, padding and badge.
                    drawNeed(last, cols, needs, a, a + 1, 36.0 + label.width + 16 + 10 + badge)
                    views[i] = View(1, a, b, label, 0.0, 0.0)
                } else {
                    // A message that creates its target ends at the edge of the new head, so half
                    // the head width is added; central-connection circles add another 16.
                    val created = if (cols[b].createAt == i) cols[b].size.w / 2 else 0.0
                    val central = if ((m.centralConnection ?: 0) != 0) CENTRAL_R * 4 else 0.0
                    // In tight mode a long label may wrap, so it asks for less than its full width
                    drawNeed(last, cols, needs, min(a, b), max(a, b),
                        (if (tight) min(label.width, max(16.0, wrapW - 2 * 8)) else label.width) + 2 * msgPad + 10 + badge + created + central)
                    views[i] = View(0, a, b, label, 0.0, 0.0)
                }
            }
        }
    }
    // Neighbouring columns in the same box form one box run
    val runs = ArrayList<BoxRun>()
    for (i in 0..last) {
        val box = cols[i].actor.box
        val run = runs.lastOrNull()
        // Columns join a run only while they share the same box object and follow each other
        // directly; the same box after an unboxed column starts a new run.
        if (box != null && run != null && run.box === box && run.last == i - 1) run.last = i
        else if (box != null) runs.add(BoxRun(box, i, i, drawText(wrapW, measurer, tight, box.name ?: "", small, box.wrap), 0.0))
    }

    // Gaps between neighbouring columns: the actor widths and margin, or what a message between them needs
    val gaps = DoubleArray(maxOf(last, 0))
    for (i in 0 until last) {
        val a = cols[i]
        val b = cols[i + 1]
        // Where neighbours are in different boxes, each boxed side adds boxPad.
        val boxed = if (a.actor.box !== b.actor.box) (if (a.actor.box != null) boxPad else 0.0) + (if (b.actor.box != null) boxPad else 0.0) else 0.0
        // For example, head widths 80 and 60 with margin 40 give 110; a message between them that
        // needs 150 raises the gap to 150.
        gaps[i] = maxOf(a.size.w / 2 + b.size.w / 2 + actorMargin + boxed, needs[i * cols.size + i + 1] ?: 0.0)
    }
    class Span(val lo: Int, val hi: Int, val width: Double)
    val spans = ArrayList<Span>()
    // Adjacent pairs were applied above, so only spans over two or more gaps remain; the key is
    // split back into lo and hi.
    for ((k, w) in needs) {
        val lo = k / cols.size
        val hi = k % cols.size
        if (hi - lo > 1) spans.add(Span(lo, hi, w))
    }
    // Narrower spans go first, then by left column, so a wide span sees gaps already widened for
    // the spans inside it.
    spans.sortWith { p, q -> (p.hi - p.lo - (q.hi - q.lo)).let { if (it != 0) it else p.lo - q.lo } }
    for (s in spans) {
        val lo = s.lo
        val hi = s.hi
        var sum = 0.0
        for (i in lo until hi) sum += gaps[i]
        // Spread what is missing evenly over the gaps the span covers
        if (sum >= s.width) continue
        // For example, a span over gaps 100, 120 and 110 that needs 400 is short by 70, so each
        // gap gains about 23.33.
        val share = (s.width - sum) / (hi - lo)
        for (i in lo until hi) gaps[i] += share
    }
    // Column 0 stays at x 0 and each next column sits one gap further right; drawLayout places
    // them again after the box-title growth below.
    drawPlace(last, cols, gaps)

    // A box title wider than its columns widens the gaps on both sides of the box
    for (r in runs) {
        // cover runs from the outer edge of the first head to that of the last. A title 200 wide
        // over a cover of 140 gives grow 30, which is added to the outer gaps and, through
        // boxEdges, to each side of the box.
        val cover = cols[r.last].x + cols[r.last].size.w / 2 - (cols[r.first].x - cols[r.first].size.w / 2)
        r.grow = max(0.0, (r.title.width - cover) / 2)
        if (r.grow != 0.0) {
            if (r.first > 0) gaps[r.first - 1] += r.grow
            if (r.last < last) gaps[r.last] += r.grow
        }
    }

    // Single-element arrays act as mutable boxes that drawLayout, extend and endActivation update
    // in place; together they hold the horizontal extent of everything drawn.
    val minX = doubleArrayOf(Double.POSITIVE_INFINITY)
    val maxX = doubleArrayOf(Double.NEGATIVE_INFINITY)
    val frames = arrayOfNulls<Frame>(n)
    // First full layout. It places the columns from the gaps and fills frames, note positions and
    // re-wrapped labels, all of which the vertical walk reads.
    drawLayout(minX, maxX, cols, runs, n, messages, views, frames, measurer, tiny, small, tight,
        wrapW, frameNest, noteOver, notePad, msgPad, framePad, last, gaps, boxPad, numbering, sized, msgMeasurer)

    // In tight mode the width left up to maxWidth goes to the gaps under wrapped message labels,
    // if that makes them wrap into fewer lines
    var grown = false
    var uneven = false
    if (tight && options.maxWidth != null) {
        // Room left below maxWidth after the current layout, less any hold from an earlier
        // attempt.
        val spare = floor(options.maxWidth!!) - ceil(maxX[0] - minX[0] + 2 * pad) - hold
        val growth = IntArray(cols.size)
        val need = DoubleArray(gaps.size)
        val wrapped = ArrayList<Int>()
        var lines = 0
        for (i in 0 until n) {
            // spare does not change inside the loop, so without spare no label is collected; the
            // negated test also stops on NaN.
            if (!(spare > 0.0)) break
            val v = views[i]
            // Only labels between two different columns, view kind 0, take part.
            if (v == null || v.kind != 0) continue
            val text = messages[i].message as String
            // Laid out with unbounded width, the label shows how many lines it has when nothing
            // forces a wrap.
            val wideWrap = drawMessageText(wrapW, small, msgMeasurer, measurer, tight, text, false, Double.POSITIVE_INFINITY)
            // A label already on no more lines than that gains nothing from extra width.
            if (v.label.lines.size <= wideWrap.lines.size) continue
            wrapped.add(i)
            lines += v.label.lines.size
            val lo = min(v.a, v.b)
            val hi = max(v.a, v.b)
            // growth is a difference array: +1 at the left column and -1 at the right, so its
            // running sum later marks the gaps the label covers.
            growth[lo]++
            growth[hi]--
            val perEdge = (wideWrap.width - (cols[hi].x - cols[lo].x - 2 * msgPad - 10)) / (hi - lo)
            for (g in lo until hi) need[g] = max(need[g], perEdge)
        }
        // Mark the gaps that lie under at least one wrapped label
        var width = 0
        var crossed = 0
        for (g in gaps.indices) {
            width += growth[g]
            // A label from column 1 to 3 gives growth [0, 1, 0, -1] and running sums 0, 1, 1, so
            // gaps 1 and 2 are marked and crossed ends at 2.
            growth[g] = if (width > 0) 1 else 0
            crossed += growth[g]
        }
        if (crossed > 0) {
            // before keeps the gaps, so each trial spread starts from the same base instead of
            // adding to the previous one.
            val before = gaps.copyOf()
            // Widen each gap by share(g), lay out again and count the lines of the wrapped labels
            fun drawSpread(share: (Int) -> Double): List<Int> {
                for (g in gaps.indices) gaps[g] = before[g] + share(g)
                // Each call redoes the full layout, which re-wraps the marked labels to their new
                // room.
                drawLayout(minX, maxX, cols, runs, n, messages, views, frames, measurer, tiny, small, tight,
                    wrapW, frameNest, noteOver, notePad, msgPad, framePad, last, gaps, boxPad, numbering, sized, msgMeasurer)
                return wrapped.map { views[it]!!.label.lines.size }
            }
            // The even spread gives each marked gap spare / crossed and each unmarked gap nothing.
            val even: (Int) -> Double = { spare * growth[it] / crossed }
            var counts = drawSpread(even)
            // Alternatively the spare width is shared in proportion to what each gap's labels need
            val missing = need.sum()
            // Shares spare less 0.01 in proportion to need, so the sum of the shares stays just
            // under spare.
            val needsFor: (Int) -> Double = { need[it] * (spare - 0.01) / missing }
            // Tried only when byNeed is on, more than one gap is marked, some need exists, and at
            // least one gap would get more than its even share.
            if (byNeed && crossed > 1 && missing > 0.0 && gaps.indices.any { needsFor(it) > even(it) }) {
                val wider = counts
                counts = drawSpread(needsFor)
                // Kept only if it saves lines in total and no label gets more lines
                uneven = counts.sum() < wider.sum() && counts.indices.all { counts[it] <= wider[it] }
                // Lays out again with the even spread, so the views match the result that is kept.
                if (!uneven) counts = drawSpread(even)
            }
            // Undone unless it saves lines
            grown = counts.sum() < lines
            if (!grown) {
                for (g in gaps.indices) gaps[g] = before[g]
                // Restoring the gaps needs a fresh layout, since the trials moved columns, frames
                // and labels.
                drawLayout(minX, maxX, cols, runs, n, messages, views, frames, measurer, tiny, small, tight,
                    wrapW, frameNest, noteOver, notePad, msgPad, framePad, last, gaps, boxPad, numbering, sized, msgMeasurer)
            }
        }
    }
    // Actor heads sit on one row below the box titles; lifelines start under the heads
    var boxTitleH = 0.0
    for (r in runs) boxTitleH = max(boxTitleH, r.title.height)
    // Heads start below the box titles: boxPad plus the tallest title and 4 when any box has a
    // title, and nothing when there are no boxes.
    val boxTop = if (runs.size > 0) boxPad + (if (boxTitleH > 0) boxTitleH + 4 else 0.0) else 0.0
    var rowH = 0.0
    // Created actors are left out of the row height, since their heads are placed at the creating
    // message.
    for (c in cols) if (c.createAt < 0) rowH = max(rowH, c.size.h)
    val headBottom = boxTop + rowH
    for (c in cols) {
        // Heads are bottom-aligned on the row, so shorter heads start lower.
        c.top = headBottom - c.size.h
        c.lifeStart = headBottom
    }
    // Lifeline positions in column order for drawCrosses, which binary-searches them and so needs
    // them ascending, as they are while every gap is positive.
    val xs = DoubleArray(cols.size) { cols[it].x }

    // Frames open at the current point of the vertical walk, innermost last; divider handling and
    // fillUnder read it.
    val stack = ArrayList<Frame>()
    // Cache from a fill value to the ink resolved for it, shared by every lookup in this drawing.
    val inks = LinkedHashMap<String, String>()
    val rectsOut = ArrayList<String>()
    val activationsOut = ArrayList<String>()
    var framesOut = ""
    var edgesOut = ""
    var labelsOut = ""
    var notesOut = ""
    var actorsOut = ""
    val crossesOut = StringRef("")

    // Second pass: walk the messages from top to bottom and draw them
    var y = headBottom + 6
    for (i in 0 until n) {
        val m = messages[i]
        val type = m.type
        val v = views[i]
        val opens = frames[i]
        when {
            // Type 17 records the current y as a new activation start on the from column.
            type == 17 -> { val c = m.from?.let { colOf[it] }; if (c != null) cols[c].activations.add(y) }

            // Type 18 closes that column's most recent activation at y. Since a bar is at least
            // ACT_MIN tall, y can move down to the bar's bottom.
            type == 18 -> { val c = m.from?.let { colOf[it] }; if (c != null && cols[c].activations.size > 0) y = max(y, endActivation(activationsOut, minX, maxX, cols[c], y)) }

            // frames[i] holds the same Frame at its opening and its closing entry, and dividers[0]
            // is the opening index, which tells the two apart. A rect starts 8 below y; other
            // frames start 12 below and leave room for the tab or a taller title.
            opens != null && opens.dividers[0] == i -> {
                stack.add(opens)
                if (opens.kind == "rect") { opens.top = y + 8; y = opens.top }
                else { opens.top = y + 12; y = opens.top + max(TAB_H, opens.title.height + 2) }
            }

            // Closing pops the innermost frame, matching the stack order drawLayout used to pair
            // this close with its open.
            opens != null -> {
                stack.removeAt(stack.size - 1)
                val bottom = y + 12
                val x = num(opens.x0)
                val w = num(opens.x1 - opens.x0)
                if (opens.kind == "rect") {
                    // A rect with a fill uses the resolved shape style; without one it takes the
                    // group fill at half opacity.
                    val fill = if (opens.fill != "") resolveStyle(listOf("fill:${opens.fill}")).shape else ""
                    rectsOut.add("<rect class=\"pele-rect\" x=\"$x\" y=\"${num(opens.top)}\" width=\"$w\" height=\"${num(bottom - opens.top)}\"${rounded((if (fill != "") "" else " fill-opacity=\"0.5\"") + fill)}/>")
                } else {
                    var inner = "<rect x=\"$x\" y=\"${num(opens.top)}\" width=\"$w\" height=\"${num(bottom - opens.top)}\" fill=\"none\" style=\"rx:var(--_r)\"/>"
                    // Divider k uses dividerLabels[k]; the label from the opening entry is kept
                    // apart as title.
                    for (k in opens.dividerY.indices) {
                        val dy = opens.dividerY[k]
                        val lab = opens.dividerLabels[k]
                        inner += "<path d=\"M$x,${num(dy)}H${num(opens.x1)}\" stroke-dasharray=\"4 4\"/>" +
                            backed(icons, xs, stack, runs, cols, boxPad, inks, lab, opens.x0 + 8 + lab.width / 2, dy + 2 + lab.height / 2, frame = true)
                    }
                    inner += "<rect x=\"$x\" y=\"${num(opens.top)}\" width=\"${num(opens.tabW)}\" height=\"${jsStr(TAB_H)}\" fill=\"var(--_s)\" style=\"rx:var(--_r)\"/>" +
                        "<text class=\"pele-frame-kind\" x=\"${num(opens.x0 + opens.tabW / 2)}\" y=\"${num(opens.top + TAB_H / 2 + tiny * 0.35)}\" text-anchor=\"middle\" font-size=\"${jsStr(tiny)}\" font-weight=\"var(--_hw)\" fill=\"var(--_m)\" stroke=\"none\">${opens.kind}</text>" +
                        backed(icons, xs, stack, runs, cols, boxPad, inks, opens.title, opens.x0 + opens.tabW + 8 + opens.title.width / 2, opens.top + max(TAB_H, opens.title.height) / 2, frame = true)
                    // Frames are appended as they close, so an inner frame comes before the frame
                    // around it.
                    framesOut += "<g class=\"pele-frame pele-frame-${opens.kind}\">$inner</g>"
                }
                y = bottom
            }

            // A divider (type 13, 20 or 28) belongs to the innermost open frame. The number of
            // dividers already placed selects its label, its line goes 12 below y, and y moves
            // past the label. Outside any frame it is ignored.
            type == 13 || type == 20 || type == 28 -> if (stack.isNotEmpty()) {
                val fr = stack[stack.size - 1]
                val lab = fr.dividerLabels[fr.dividerY.size]
                fr.dividerY.add(y + 12)
                y += 12 + (if (lab.height > 0) lab.height else 0.0)
            }

            else -> if (v != null && v.kind == 2) {
                val a = cols[v.a]
                // Note height is the label plus padding of notePad - 4 on each side, never below
                // 4: with notePad 10, a label 20 tall gives 32.
                val nh = v.label.height + 2 * max(4.0, notePad - 4)
                val top = y + 10
                var x = v.x
                when (m.placement) {
                    0 -> x += leftEdge(a) - a.x
                    1 -> x += rightEdge(a) - a.x
                }
                extend(minX, maxX, x, x + v.w)
                notesOut += "<g class=\"pele-note\" data-id=\"i${escText(m.id)}\"><rect x=\"${num(x)}\" y=\"${num(top)}\" width=\"${num(v.w)}\" height=\"${num(nh)}\" style=\"rx:var(--_r)\"/>" +
                    labelSvg(v.label, x + v.w / 2, top + nh / 2, " class=\"pele-label\" stroke=\"none\" fill=\"var(--_fg)\"", icons) + "</g>"
                y = top + nh
            } else if (v != null) {
                // Views of kind 0 and 1 exist only for line messages, so STYLES has an entry for
                // this type.
                val st = STYLES[type!!]!!
                val a = cols[v.a]
                val b = cols[v.b]
                val label = v.label
                val bw = drawBadgeWidth(numbering, measurer, tiny, i)
                // Activations of the target that start right after this message move the arrow end out of their bars
                var starting = 0
                var j = i + 1
                // Scans the following entries: each type 17 on the target counts, types 18, 59 and
                // 60 are passed over, and anything else ends the scan. With two such activations,
                // rightEdge puts the arrow end beyond the second bar.
                while (j < n) {
                    val follower = messages[j].type
                    when {
                        follower == 17 -> { if (messages[j].from == m.to) starting++ }
                        follower == 18 || follower == 59 || follower == 60 -> {}
                        else -> break
                    }
                    j++
                }
                // Half heads spread below the line for bottom styles and above it otherwise.
                val up = if (st.bottom) 1.0 else -1.0
                val attrs = if (st.dotted) " stroke-dasharray=\"4 4\"" else ""
                val cc = m.centralConnection
                // Central connection 59 puts a circle at the target, 60 at the source, and 61 at
                // both.
                val circleTo = cc == 59 || cc == 61
                val circleFrom = cc == 60 || cc == 61
                var color = "var(--_l)"
                var line: String? = null
                // The badge goes to the tail; with a head only at the start, the tail is the end
                val tailAtEnd = st.atStart && !st.atEnd
                val headTrim = trimFor(st.head)
                var inner = ""
                var lineY: Double
                // View kind 1 is a self message: a loop 22 tall that leaves to the right of the
                // column and comes back lower, pushed down when the label is taller than the loop.
                if (v.kind == 1) {
                    val top = y + msgGap + max(0.0, (label.height - 2 * 11) / 2)
                    val bottom = top + 2 * 11
                    var x0 = if (circleFrom) a.x + 4.0 else rightEdge(a)
                    var x1 = if (circleTo) a.x + 4.0 else rightEdge(a, starting)
                    // out is the far side of the loop: 28 beyond the further start point, plus
                    // half the badge.
                    val out = max(x0, x1) + 2 * 14 + bw / 2
                    // The ink under the loop, from an open rect frame or a box that covers it,
                    // colours the line, the heads and the circles.
                    line = inkOf(inks, fillUnder(stack, runs, cols, boxPad, a.x, out))
                    color = line ?: color
                    if (circleFrom) inner += circle(color, a.x, top)
                    if (circleTo) inner += circle(color, a.x, bottom)
                    // The sequence number badge sits on the tail and shortens the line there
                    if (bw > 0) {
                        inner += badge(tiny, numbering, i, if (tailAtEnd) x1 else x0, if (tailAtEnd) bottom else top, bw)
                        if (tailAtEnd) x1 += bw / 2 else x0 += bw / 2
                    }
                    // Both heads of a loop point left, back toward the lifeline, and the end
                    // head's half falls on the opposite side.
                    val heads = (if (st.atStart) head(st.head, x0, top, -1.0, up, color) else "") +
                        (if (st.atEnd) head(st.head, x1, bottom, -1.0, -up, color) else "")
                    val sx = num(x0 + if (st.atStart) headTrim else 0.0)
                    val ex = num(x1 + if (st.atEnd) headTrim else 0.0)
                    // rightAngles draws square corners; otherwise the corners are rounded with
                    // radius 6.
                    val d = if (rightAngles) "M$sx,${num(top)}H${num(out)}V${num(bottom)}H$ex"
                    else "M$sx,${num(top)}H${num(out - 6)}A6,6 0 0 1 ${num(out)},${num(top + 6)}V${num(bottom - 6)}A6,6 0 0 1 ${num(out - 6)},${num(bottom)}H$ex"
                    inner = "<path d=\"$d\"$attrs/>" + heads + inner
                    // The label sits 8 to the right of the loop.
                    extend(minX, maxX, a.x, out + 8 + label.width)
                    if (label.width > 0) labelsOut += "<g class=\"pele-edge-label\" data-id=\"i${escText(m.id)}\">" +
                        labelSvg(label, out + 8 + label.width / 2, (top + bottom) / 2, under(stack, runs, cols, boxPad, inks, out + 8, out + 8 + label.width), icons) + "</g>"
                    // lineY, the lowest point used, is the loop bottom or the label bottom,
                    // whichever is lower.
                    lineY = max(bottom, (top + bottom) / 2 + label.height / 2)
                } else {
                    // Straight message: dir is +1 when the target is to the right and -1
                    // otherwise, including a target at the same x.
                    val dir = if (b.x > a.x) 1.0 else -1.0
                    val creating = b.createAt == i
                    line = inkOf(inks, fillUnder(stack, runs, cols, boxPad, min(a.x, b.x), max(a.x, b.x)))
                    color = line ?: color
                    // The line sits below its label. With msgGap 14 and a label 20 tall, lineY is
                    // y + 36; with no label it is y + 20. A creating message goes at least h / 2 +
                    // 6 below y, and the new head is centred on its line.
                    lineY = y + msgGap + max(if (label.height > 0) label.height + 2 else 6.0,
                        if (creating) b.size.h / 2 - msgGap + 6 else 0.0)
                    // The line leaves from the side of any open bar that faces the target, and
                    // arrives at the near side of the target's bars, counting those about to
                    // start.
                    var x0 = if (dir > 0) rightEdge(a) else leftEdge(a)
                    var x1 = if (dir > 0) leftEdge(b, starting) else rightEdge(b, starting)
                    if (creating) {
                        b.top = lineY - b.size.h / 2
                        b.lifeStart = b.top + b.size.h
                        // Into a created actor the line stops at its head: 18 from the centre for
                        // figure kinds, otherwise 1 past half the head width.
                        x1 = b.x - dir * (if (isFigure(b.kind)) 18.0 else b.size.w / 2 + 1)
                    }
                    if (circleFrom) { inner += circle(color, a.x, lineY); x0 = a.x + dir * 4.0 }
                    if (circleTo) { inner += circle(color, b.x, lineY); x1 = b.x - dir * 4.0 }
                    // The badge takes the place of the tail end. It is centred there, or 2 beyond
                    // a circle, and the line is cut back by half the badge width.
                    if (bw > 0) {
                        if (tailAtEnd) {
                            val cx = if (circleTo) x1 - dir * (bw / 2 + 2) else x1
                            inner += badge(tiny, numbering, i, cx, lineY, bw)
                            x1 = cx - dir * bw / 2
                        } else {
                            val cx = if (circleFrom) x0 + dir * (bw / 2 + 2) else x0
                            inner += badge(tiny, numbering, i, cx, lineY, bw)
                            x0 = cx + dir * bw / 2
                        }
                    }
                    // Heads point outward: the start head toward the source and the end head
                    // toward the target; up * dir keeps half heads on the same side of the line in
                    // either direction.
                    val heads = (if (st.atStart) head(st.head, x0, lineY, -dir, up * dir, color) else "") +
                        (if (st.atEnd) head(st.head, x1, lineY, dir, up * dir, color) else "")
                    val sx = x0 + if (st.atStart) dir * headTrim else 0.0
                    val ex = x1 - if (st.atEnd) dir * headTrim else 0.0
                    inner = "<path d=\"M${num(sx)},${num(lineY)}H${num(ex)}\"$attrs/>" + heads + inner
                    if (label.width > 0) {
                        // Alignment is measured between the final line ends, after badges and
                        // circles have moved them.
                        val l = min(x0, x1)
                        val r = max(x0, x1)
                        val cx = when {
                            align < 0 -> l + msgPad + label.width / 2
                            align > 0 -> r - msgPad - label.width / 2
                            else -> (l + r) / 2
                        }
                        extend(minX, maxX, cx - label.width / 2, cx + label.width / 2)
                        labelsOut += "<g class=\"pele-edge-label\" data-id=\"i${escText(m.id)}\">" +
                            backed(icons, xs, stack, runs, cols, boxPad, inks, label, cx, lineY - 4 - label.height / 2, frame = false) + "</g>"
                    }
                    // After a creating message, y moves to the new head's bottom less 6.
                    if (creating) y = lineY + b.size.h / 2 - 6
                }
                // An ink found under the line becomes this group's stroke; otherwise the group
                // keeps the stroke of the edges layer.
                edgesOut += "<g class=\"pele-edge pele-message\" data-id=\"i${escText(m.id)}\"" +
                    (if (!line.isNullOrEmpty()) " stroke=\"" + line + "\"" else "") + ">$inner</g>"
                y = max(y, lineY)
                // An actor destroyed by this message gets a cross under the line
                if (a.destroyAt == i) y = max(y, destroy(crossesOut, a, lineY))
                if (b.destroyAt == i && b !== a) y = max(y, destroy(crossesOut, b, lineY))
            }
        }
    }
    // Past the last entry, any activation still open is closed 20 below, each column emptied
    // innermost first.
    y += 20
    for (c in cols) while (c.activations.size > 0) endActivation(activationsOut, minX, maxX, c, y)

    var bottom = y
    if (mirror) {
        var footH = 0.0
        // Footer copies go only to actors whose lifeline was not ended by a destroy cross.
        for (c in cols) if (c.lifeEnd < 0.0) {
            footH = max(footH, c.size.h)
            actorsOut += actorSvg(icons, inks, c, y, footer = true)
        }
        bottom = y + footH
    }
    // Heads are added after the footers, each at the top set earlier or by its creating message.
    for (c in cols) actorsOut += actorSvg(icons, inks, c, c.top, footer = false)

    var lifelines = ""
    for (c in cols) {
        // A lifeline runs from below the head to its destroy cross or to y, and is left out when
        // that would not go downward.
        val end = if (c.lifeEnd >= 0) c.lifeEnd else y
        if (end > c.lifeStart) lifelines += "<path class=\"pele-lifeline\" data-id=\"${escText(c.id)}\" d=\"M${num(c.x)},${num(c.lifeStart)}V${num(end)}\"/>"
    }

    var boxesOut = ""
    for (r in runs) {
        // Boxes reach from the top of the drawing down to bottom + boxPad.
        val (x0, x1) = boxEdges(cols, boxPad, r)
        // A transparent box gets no fill of its own
        val fill = if (r.box.fill == "transparent") "" else resolveStyle(listOf("fill:${r.box.fill}")).shape
        boxesOut += "<g class=\"pele-cluster pele-box\"${if (!r.box.name.isNullOrEmpty()) " data-id=\"${escText(r.box.name)}\"" else ""}>" +
            "<rect x=\"${num(x0)}\" y=\"0\" width=\"${num(x1 - x0)}\" height=\"${num(bottom + boxPad)}\" fill=\"var(--_a)\" stroke=\"var(--_b)\"${rounded((if (fill != "") "" else " fill-opacity=\"0.5\"") + fill)}/>" +
            labelSvg(r.title, (x0 + x1) / 2, boxPad / 2 + 2 + r.title.height / 2, " class=\"pele-cluster-label\"" + inkOn(inks, r.box.fill).ifEmpty { " fill=\"var(--_m)\"" }, icons) + "</g>"
    }
    if (runs.size > 0) bottom += boxPad

    // The title goes above the diagram, centred
    var minY = 0.0
    var titleOut = ""
    // In tight mode the title is laid out to the room titleRoom gives, then broken at max(120,
    // room).
    val room = titleRoom(options)
    val title0 = titleLabel(db.title, measurer, size, if (tight) room else Double.POSITIVE_INFINITY)
    // In tight mode the title is broken to fit the room
    val title = if (tight) breakLabel(title0, measurer, max(120.0, room)) else title0
    // With nothing placed the extent is still empty, so the title, or a width of at least 40,
    // defines it from 0.
    if (minX[0] > maxX[0]) extend(minX, maxX, 0.0, max(title.width, 40.0))
    if (title.width > 0) {
        val cx = (minX[0] + maxX[0]) / 2
        extend(minX, maxX, cx - title.width / 2, cx + title.width / 2)
        // minY goes negative so the title sits 12 above the diagram's origin.
        minY = -title.height - 12
        titleOut = labelSvg(title, cx, minY + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"", icons)
    }
    val width = ceil(maxX[0] - minX[0] + 2 * pad)
    // The widened diagram came out wider than maxWidth: lay it out again holding back the overshoot;
    // a second overshoot holds back all spare width, and no needs-based spread is tried again
    if (grown && width > options.maxWidth!!)
        // For example, a widened layout 340 wide against maxWidth 320 is redone with hold 20. If
        // that also overshoots, hold becomes infinite and no widening happens. When the kept
        // spread was the needs-based one, the retry keeps the same hold but allows only the even
        // spread.
        return draw(db, config, options, tight,
            if (uneven) hold else if (hold > 0.0) Double.POSITIVE_INFINITY else width - floor(options.maxWidth!!), byNeed = false)
    val height = ceil(bottom - minY + 2 * pad)
    // Layers stack in this order, later above earlier. Rects and activations are reversed, so
    // outer ones, which close later, are painted under inner ones.
    val svg = svgDocument("sequence", width, height, size, options, db,
        "<g transform=\"translate(${num(pad - minX[0])},${num(pad - minY)})\">" + titleOut +
        (if (boxesOut != "") "<g class=\"pele-boxes\" font-size=\"${jsStr(small)}\">$boxesOut</g>" else "") +
        (if (rectsOut.size > 0) "<g class=\"pele-rects\" fill=\"var(--_a)\">${rectsOut.asReversed().joinToString("")}</g>" else "") +
        (if (lifelines != "") "<g class=\"pele-lifelines\" fill=\"none\" stroke=\"var(--_b)\">$lifelines</g>" else "") +
        (if (activationsOut.size > 0) "<g class=\"pele-activations\" fill=\"var(--_s)\" stroke=\"var(--_b)\">${activationsOut.asReversed().joinToString("")}</g>" else "") +
        (if (framesOut != "") "<g class=\"pele-frames\" font-size=\"${jsStr(small)}\" stroke=\"var(--_b)\">$framesOut</g>" else "") +
        (if (edgesOut != "") "<g class=\"pele-edges\" fill=\"none\" stroke=\"var(--_l)\" stroke-linecap=\"round\">$edgesOut</g>" else "") +
        (if (crossesOut.v != "") "<g class=\"pele-destroys\" fill=\"none\" stroke=\"var(--_l)\" stroke-width=\"1.5\" stroke-linecap=\"round\">${crossesOut.v}</g>" else "") +
        (if (labelsOut != "") "<g class=\"pele-edge-labels\" font-size=\"${jsStr(small)}\"" + (if (mono) " font-family=\"var(--_fm)\"" else "") + ">$labelsOut</g>" else "") +
        (if (notesOut != "") "<g class=\"pele-notes\" font-size=\"${jsStr(small)}\" fill=\"var(--_a)\" stroke=\"var(--_b)\">$notesOut</g>" else "") +
        (if (actorsOut != "") "<g class=\"pele-nodes\">$actorsOut</g>" else "") + "</g>")

    return Rendered(svg, width, height, ArrayList())
}

/**
 * extra counts activations about to start, so an arrow can end at a bar that is not open yet.
 */
private fun leftEdge(col: Column, extra: Int = 0): Double =
    if (col.activations.size + extra > 0) col.x - ACT_W / 2 else col.x

/**
 * Right side of the outermost of n bars: one bar gives x + 5, two give x + 9.
 */
private fun rightEdge(col: Column, extra: Int = 0): Double {
    val n = col.activations.size + extra
    return if (n > 0) col.x + ACT_W / 2 + (n - 1) * ACT_STEP else col.x
}

/**
 * Labels wrap at width only in tight mode or when the entry asks to wrap, and tight mode breaks
 * them again at no less than 120. by is the measurer used; message text passes the monospace one.
 */
private fun drawText(wrapW: Double, measurer: TextMeasurer, tight: Boolean, raw: String, fontSize: Double, wrap: Boolean,
                     width: Double = wrapW, by: TextMeasurer = measurer): Label {
    val w = if (tight || wrap) width else Double.POSITIVE_INFINITY
    val label = layoutLabel(raw, false, by, fontSize, w)
    return if (tight) breakLabel(label, by, max(120.0, width)) else label
}

private fun drawMessageText(wrapW: Double, small: Double, msgMeasurer: TextMeasurer, measurer: TextMeasurer,
                            tight: Boolean, raw: String, wrap: Boolean, width: Double = wrapW): Label =
    drawText(wrapW, measurer, tight, raw, small, wrap, width, msgMeasurer)

/**
 * Keeps the largest width requested for the pair lo..hi under the key lo * cols.size + hi; pairs
 * reaching past either end are ignored.
 */
private fun drawNeed(last: Int, cols: ArrayList<Column>, needs: HashMap<Int, Double>, lo: Int, hi: Int, width: Double) {
    if (lo < 0 || hi > last) return
    val k = lo * cols.size + hi
    if ((needs[k] ?: 0.0) < width) needs[k] = width
}

/**
 * A shown number gets a badge as wide as its text plus 8, at least 16; a hidden number takes no
 * room.
 */
private fun drawBadgeWidth(numbering: Numbering, measurer: TextMeasurer, tiny: Double, i: Int): Double =
    if (numbering.shown[i]) max(16.0, measurer.width(jsStr(numbering.index[i]), tiny, 0) + 8) else 0.0

/**
 * Returns the label of entry i wrapped at room. Asking for wrapW before any cache exists returns
 * the view's label unchanged; otherwise a cache is created, seeded with that label under wrapW,
 * and filled per room as widths are asked for.
 */
private fun drawSizedText(sized: Array<MutableMap<Double, Label>?>, wrapW: Double, views: Array<View?>,
                          messages: ArrayList<SeqMessage>, small: Double, msgMeasurer: TextMeasurer,
                          measurer: TextMeasurer, tight: Boolean, i: Int, room: Double): Label {
    // Labels wrapped at other widths are cached per message; adding 0.0 turns a -0.0 key into 0.0
    val known = sized[i] ?: if (room == wrapW) return views[i]!!.label
        else HashMap<Double, Label>().also {
            it[wrapW + 0.0] = views[i]!!.label
            sized[i] = it
        }
    return known[room + 0.0] ?: drawMessageText(wrapW, small, msgMeasurer, measurer, tight,
        messages[i].message as String, wrap = true, width = room).also { known[room + 0.0] = it }
}

/**
 * Column 0 keeps its x; gaps must hold one entry per neighbouring pair.
 */
private fun drawPlace(last: Int, cols: ArrayList<Column>, gaps: DoubleArray) {
    for (i in 1..last) cols[i].x = cols[i - 1].x + gaps[i - 1]
}

/**
 * Widens the shared extent to cover x0..x1.
 */
private fun extend(minX: DoubleArray, maxX: DoubleArray, x0: Double, x1: Double) {
    if (x0 < minX[0]) minX[0] = x0
    if (x1 > maxX[0]) maxX[0] = x1
}

/**
 * A box reaches boxPad, plus any title growth, beyond the outer edges of its first and last heads.
 */
private fun boxEdges(cols: ArrayList<Column>, boxPad: Double, run: BoxRun): Pair<Double, Double> =
    (cols[run.first].x - cols[run.first].size.w / 2 - boxPad - run.grow) to
        (cols[run.last].x + cols[run.last].size.w / 2 + boxPad + run.grow)

/**
 * Extent of a frame with no content: from framePad left of the first lifeline to framePad right of
 * the last, or 0..120 when there are no columns.
 */
private fun layoutSpanAll(last: Int, cols: ArrayList<Column>, framePad: Double): Pair<Double, Double> =
    if (last < 0) 0.0 to 120.0
    else (cols[0].x - framePad) to (cols[last].x + framePad)

/** Places the columns and works out the horizontal extent of frames, notes and messages. */
private fun drawLayout(
    minX: DoubleArray, maxX: DoubleArray, cols: ArrayList<Column>, runs: ArrayList<BoxRun>, n: Int,
    messages: ArrayList<SeqMessage>, views: Array<View?>, frames: Array<Frame?>, measurer: TextMeasurer, tiny: Double, small: Double,
    tight: Boolean, wrapW: Double, frameNest: Double, noteOver: Double, notePad: Double, msgPad: Double, framePad: Double,
    last: Int, gaps: DoubleArray, boxPad: Double, numbering: Numbering,
    sized: Array<MutableMap<Double, Label>?>, msgMeasurer: TextMeasurer,
) {
    // The extent is reset on each call, so repeated layouts during tight widening keep no stale
    // bounds; heads and boxes set it first.
    drawPlace(last, cols, gaps)
    minX[0] = Double.POSITIVE_INFINITY
    maxX[0] = Double.NEGATIVE_INFINITY
    for (c in cols) extend(minX, maxX, c.x - c.size.w / 2, c.x + c.size.w / 2)
    for (r in runs) {
        val (x0, x1) = boxEdges(cols, boxPad, r)
        extend(minX, maxX, x0, x1)
    }
    // Frames opened but not yet closed, innermost last; closing entries pair with frames in this
    // stack order.
    val open = ArrayList<Frame>()
    for (i in 0 until n) {
        val m = messages[i]
        val kind = m.type?.let { FRAME_KIND[it] }
        val v = views[i]
        if (kind != null) {
            // A new frame starts with an inverted extent, +inf..-inf, so its first content sets
            // it, and its own index is the first entry of dividers. Only rect frames keep their
            // text, which serves as the fill.
            val fr = Frame(kind, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, 0.0, NO_LABEL, 0.0,
                if (kind == "rect") m.message as? String ?: "" else "", arrayListOf(i), ArrayList(), ArrayList())
            frames[i] = fr
            open.add(fr)
        } else if (m.type == 13 || m.type == 20 || m.type == 28) {
            // A divider entry attaches to the innermost open frame and is dropped when none is
            // open.
            if (open.isNotEmpty()) open[open.size - 1].dividers.add(i)
        } else if (m.type == 11 || m.type == 14 || m.type == 16 || m.type == 21
            || m.type == 29 || m.type == 31 || m.type == 23) {
            // A closing entry with no open frame is skipped; otherwise the frame is also recorded
            // at the closing index.
            val fr = open.removeLastOrNull() ?: continue
            frames[i] = fr
            // A frame with nothing inside spans all columns
            if (fr.x0 > fr.x1) {
                val a = layoutSpanAll(last, cols, framePad)
                fr.x0 = a.first
                fr.x1 = a.second
            }
            if (fr.kind != "rect") {
                // Tab width is the kind name measured at tiny size with style 1, plus 14.
                fr.tabW = measurer.width(fr.kind, tiny, 1) + 14
                for (k in fr.dividers.indices) {
                    val raw = messages[fr.dividers[k]].message
                    // The first label sits right of the kind tab
                    val tab = if (k == 0) fr.tabW + 8 else 0.0
                    // For example, a frame 300 wide with a tab of 40 leaves 300 - 16 - 48 = 236
                    // for its title.
                    val room = fr.x1 - fr.x0 - (8 + 8) - tab
                    val lab = if (raw !is String || raw == "") NO_LABEL
                    else drawText(wrapW, measurer, tight, "[$raw]", small, wrap = true,
                        width = max(room, if (tight) min(FRAME_TEXT, wrapW) else FRAME_TEXT))
                    if (lab.width > room) fr.x1 += lab.width - room
                    if (k == 0) fr.title = lab else fr.dividerLabels.add(lab)
                }
            }
            extend(minX, maxX, fr.x0, fr.x1)
            open.lastOrNull()?.let {
                // The closed frame widens the frame around it to keep frameNest on each side.
                it.x0 = min(it.x0, fr.x0 - frameNest)
                it.x1 = max(it.x1, fr.x1 + frameNest)
            }
        } else if (v != null) {
            val a = cols[v.a]
            val b = cols[v.b]
            var x0: Double
            var x1: Double
            if (v.kind == 2) {
                when (m.placement) {
                    // Side notes sit 10 off the lifeline; a note over one column is centred on it.
                    0 -> v.x = a.x - 10 - v.w
                    1 -> v.x = a.x + 10
                    else -> if (v.a == v.b) v.x = a.x - v.w / 2 else {
                        val l = min(a.x, b.x) - noteOver
                        val r = max(a.x, b.x) + noteOver
                        // A wrapping note over two columns may use the whole width between the
                        // overhangs, and it grows wider when its label needs more.
                        if (tight || m.wrap) v.label = drawText(wrapW, measurer, tight, m.message as String, small,
                            wrap = true, width = max(wrapW, r - l - 2 * notePad))
                        v.w = max(r - l, v.label.width + 2 * notePad)
                        v.x = (l + r - v.w) / 2
                    }
                }
                x0 = v.x
                x1 = v.x + v.w
            } else if (v.kind == 1) {
                x0 = a.x
                // A self message reaches 46 right of its lifeline, plus its label and badge.
                x1 = a.x + 10 + 28 + 8 + v.label.width + drawBadgeWidth(numbering, measurer, tiny, i)
            } else {
                x0 = min(a.x, b.x)
                x1 = max(a.x, b.x)
                // Re-wrap the label to the room between the two lifelines
                if (tight || m.wrap) v.label = drawSizedText(sized, wrapW, views, messages, small, msgMeasurer, measurer, tight, i,
                    max(wrapW, x1 - x0 - 2 * msgPad - 10))
                // A message that creates its target also covers half of the new actor's head
                if (b.createAt == i) if (b.x > a.x) x1 += b.size.w / 2 else x0 -= b.size.w / 2
            }
            extend(minX, maxX, x0, x1)
            open.lastOrNull()?.let {
                // The enclosing frame keeps framePad around each entry inside it.
                it.x0 = min(it.x0, x0 - framePad)
                it.x1 = max(it.x1, x1 + framePad)
            }
        }
    }
}

/**
 * Tells whether some lifeline x lies strictly inside (x0, x1): the binary search finds the first
 * xs greater than x0. With xs [0, 100, 200], a label from 50 to 150 finds 100 and crosses; one
 * from 110 to 190 finds 200 and does not.
 */
private fun drawCrosses(xs: DoubleArray, x0: Double, x1: Double): Boolean {
    var lo = 0
    var hi = xs.size
    while (lo < hi) {
        val mid = (lo + hi) ushr 1
        if (xs[mid] <= x0) lo = mid + 1 else hi = mid
    }
    return lo < xs.size && xs[lo] < x1
}

/**
 * Resolves a fill's ink once per fill and caches it. A fill without ink is cached as empty and
 * returned as null, as is a null or empty fill.
 */
private fun inkOf(inks: LinkedHashMap<String, String>, fill: String?): String? {
    if (fill.isNullOrEmpty()) return null
    return inks.getOrPut(fill) { ink(resolveStyle(listOf("fill:$fill")).shape) ?: "" }.ifEmpty { null }
}

/**
 * The ink as a fill attribute, or nothing when there is none.
 */
private fun inkOn(inks: LinkedHashMap<String, String>, fill: String?): String =
    inkOf(inks, fill)?.takeIf { it.isNotEmpty() }?.let { " fill=\"$it\"" } ?: ""

/**
 * The innermost open rect frame decides, even when it has no fill; otherwise the first box run
 * that fully contains l..r does.
 */
private fun fillUnder(stack: ArrayList<Frame>, runs: ArrayList<BoxRun>, cols: ArrayList<Column>,
                      boxPad: Double, l: Double, r: Double): String? {
    for (k in stack.size - 1 downTo 0) if (stack[k].kind == "rect") return stack[k].fill
    for (r2 in runs) {
        val (x0, x1) = boxEdges(cols, boxPad, r2)
        if (l >= x0 && r <= x1) return r2.box.fill
    }
    return null
}

private fun under(stack: ArrayList<Frame>, runs: ArrayList<BoxRun>, cols: ArrayList<Column>, boxPad: Double,
                  inks: LinkedHashMap<String, String>, l: Double, r: Double): String =
    inkOn(inks, fillUnder(stack, runs, cols, boxPad, l, r))

/** Draws a label on a background plate when it crosses a lifeline; otherwise in the ink for the
 * fill underneath. Frame labels fall back to the muted colour. */
private fun backed(icons: ((String) -> String)?, xs: DoubleArray, stack: ArrayList<Frame>, runs: ArrayList<BoxRun>,
                   cols: ArrayList<Column>, boxPad: Double, inks: LinkedHashMap<String, String>, label: Label,
                   cx: Double, cy: Double, frame: Boolean): String {
    // An empty label draws nothing.
    if (label.width == 0.0) return ""
    val l = cx - label.width / 2
    val plate = drawCrosses(xs, l, l + label.width)
    // A label over a lifeline gets a background plate 3 wider on each side and 4 shorter than the
    // label, with corner radius 3.
    val back = if (plate) "<rect x=\"${num(l - 3)}\" y=\"${num(cy - label.height / 2 + 2)}\" width=\"${num(label.width + 6)}\" height=\"${num(label.height - 4)}\" rx=\"3\" fill=\"var(--_bg)\" stroke=\"none\"/>" else ""
    val fill = if (plate) "" else under(stack, runs, cols, boxPad, inks, l, l + label.width)
    // Frame labels carry their class and fall back to the muted colour when no ink applies.
    val attrs = if (frame) " class=\"pele-frame-label\"" + fill.ifEmpty { " fill=\"var(--_m)\"" } + " stroke=\"none\"" else fill
    return back + labelSvg(label, cx, cy, attrs, icons)
}

/**
 * Closes the innermost open bar of col at end, at least ACT_MIN below its start, and returns the
 * bar's bottom. Its x steps right by ACT_STEP for each bar still open beneath it: closing the
 * second of two gives col.x - 5 + 4.
 */
private fun endActivation(activationsOut: ArrayList<String>, minX: DoubleArray, maxX: DoubleArray, col: Column, end: Double): Double {
    val start = col.activations.removeAt(col.activations.size - 1)
    val bottom = max(end, start + ACT_MIN)
    val x = col.x - ACT_W / 2 + col.activations.size * ACT_STEP
    extend(minX, maxX, x, x + ACT_W)
    activationsOut.add("<rect class=\"pele-activation\" data-id=\"${escText(col.id)}\" x=\"${num(x)}\" y=\"${num(start)}\" width=\"${jsStr(ACT_W)}\" height=\"${num(bottom - start)}\" rx=\"2\"/>")
    return bottom
}

/**
 * Draws a 12 by 12 cross 16 below the line, ends the lifeline at the cross's centre, and returns
 * its lower edge, lineY + 22.
 */
private fun destroy(crossesOut: StringRef, col: Column, lineY: Double): Double {
    val cx = col.x
    val cy = lineY + 16
    col.lifeEnd = cy
    crossesOut.v += "<path class=\"pele-destroy\" data-id=\"${escText(col.id)}\" d=\"M${num(cx - 6)},${num(cy - 6)}L${num(cx + 6)},${num(cy + 6)}M${num(cx + 6)},${num(cy - 6)}L${num(cx - 6)},${num(cy + 6)}\"/>"
    return cy + 6
}

/** A mutable string holder, so the destroy crosses can be appended from a helper. */
private class StringRef(var v: String)

/**
 * A string class property adds its class names; figure kinds take their ink from the fill of the
 * box behind them.
 */
private fun actorSvg(icons: ((String) -> String)?, inks: LinkedHashMap<String, String>, col: Column, top: Double, footer: Boolean): String {
    val cls = col.actor.properties["class"]
    return "<g class=\"pele-node pele-actor pele-actor-${col.kind}${if (footer) " pele-actor-footer" else ""}" +
        (if (cls is String) classNames(cls) else "") + "\" data-id=\"${escText(col.id)}\">" +
        drawActor(col.kind, col.x, top, col.size, col.label, icons,
            if (isFigure(col.kind)) inkOn(inks, col.actor.box?.fill) else "") + "</g>"
}

/**
 * A pill 16 high with radius 8, centred at (cx, cy), with the number drawn in the background
 * colour.
 */
private fun badge(tiny: Double, numbering: Numbering, i: Int, cx: Double, cy: Double, w: Double): String =
    "<g class=\"pele-sequence-number\"><rect x=\"${num(cx - w / 2)}\" y=\"${num(cy - 8)}\" width=\"${num(w)}\" height=\"${jsStr(16.0)}\" rx=\"${jsStr(8.0)}\" fill=\"var(--_l)\" stroke=\"none\"/>" +
        "<text x=\"${num(cx)}\" y=\"${num(cy + tiny * 0.35)}\" text-anchor=\"middle\" font-size=\"${jsStr(tiny)}\" fill=\"var(--_bg)\" stroke=\"none\">${esc(jsStr(numbering.index[i]))}</text></g>"

/**
 * A filled circle of radius CENTRAL_R in the line's colour.
 */
private fun circle(color: String, cx: Double, cy: Double): String =
    "<circle class=\"pele-central\" cx=\"${num(cx)}\" cy=\"${num(cy)}\" r=\"${jsStr(CENTRAL_R)}\" fill=\"$color\" stroke=\"none\"/>"
