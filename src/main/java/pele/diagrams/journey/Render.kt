package pele.diagrams.journey

import kotlin.math.ceil
import kotlin.math.max
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.fitLabel
import pele.diagrams.common.plainLabel
import pele.diagrams.common.turnToFit
import pele.js.jsRound
import pele.js.jsStr
import pele.js.jsTrim
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.seriesColor
import pele.svg.svgDocument
import pele.text.Label
import pele.text.defaultMeasurer

/** Horizontal plan. Each step is a card under its section band, with the
 *  people's dots along its foot. Below the cards a score plot runs from 5 at
 *  the top to 1 at the bottom, with five grid lines and the scores in the left
 *  gutter; each step has a face on it, tied to its card by a dashed stem, and
 *  the faces are joined by a line. A legend of the people follows underneath. */

/** Card, band, plot and legend geometry. */
private const val PAD_X = 10.0
private const val PAD_Y = 8.0
private const val MIN_TEXT = 124.0
private const val MAX_TEXT = 200.0
private const val GAP = 12.0 // between cards
private const val BAND_PAD = 6.0
private const val GUTTER = 24.0 // score labels
private const val LEVEL = 26.0 // vertical distance between scores
private const val FACE = 11.0
private const val DOT = 5.0
private const val DOT_STEP = 13.0
private const val LEGEND_GAP = 20.0

/** The two eyes, shared by every face. */
private const val EYES = "<circle cx=\"-3.6\" cy=\"-2.8\" r=\"1.3\"/><circle cx=\"3.6\" cy=\"-2.8\" r=\"1.3\"/>"

/** Mouth paths by mood, in the face's own coordinates. */
private val MOUTHS = mapOf(
    "happy" to "M-5,2A6,6 0 0 0 5,2",
    "neutral" to "M-4.5,4.5H4.5",
    "sad" to "M-5,6.5A6,6 0 0 1 5,6.5",
)

/** One legend entry: the actor [name], its fitted [label], its [x] within the legend row, the row
 *  top [y] and the row height [h]. */
private class LegendItem(val name: String, val label: Label, val x: Double, val y: Double, val h: Double)

private fun face(x: Double, y: Double, mood: String) =
    "<g class=\"pele-face pele-face-$mood\" transform=\"translate(${num(x)},${num(y)})\">" +
        // The disc is filled with the background colour.
        "<circle r=\"${jsStr(FACE)}\" fill=\"var(--_bg)\" stroke=\"var(--_l)\"/>" +
        "<g fill=\"var(--_l)\">$EYES</g>" +
        "<path d=\"${MOUTHS[mood]}\" fill=\"none\" stroke=\"var(--_l)\" stroke-linecap=\"round\"/>" +
        "</g>"

fun renderJourney(
    model: JourneyModel,
    _config: Map<String, Any?>,
    options: RenderOptions,
): Rendered = turnToFit(options) { down -> draw(model, _config, options, down) }

private fun draw(
    model: JourneyModel,
    @Suppress("UNUSED_PARAMETER") config: Map<String, Any?>,
    options: RenderOptions,
    turned: Boolean,
): Rendered {
    val fontSize = options.fontSize ?: 16.0
    val small = jsRound(fontSize * 0.875)
    val scorePx = jsRound(fontSize * 0.75)
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0

    // When turnToFit asks for the turned form, the vertical layout takes over and works out its
    // own sizes, so nothing computed above it is reused.
    if (turned) return verticalJourney(model, options)

    val tasks = model.tasks
    val n = tasks.size
    // One colour per person, by the person's position among the journey's actors.
    val actors = journeyActors(tasks).filter { it.isNotEmpty() }
    val actorIndex = mutableMapOf<String, Int>()
    actors.forEachIndexed { i, a -> actorIndex[a] = i }
    var textWidth = MIN_TEXT
    var taskLabels = tasks.map { plainLabel(it.task, measurer, small, textWidth) }
    val widest = taskLabels.maxOfOrNull { it.width } ?: 0.0
    // Labels are first fitted at MIN_TEXT. Only if one comes out wider does the text width grow,
    // to the widest label rounded up and capped at MAX_TEXT, and every label is then fitted again
    // at the new width. A widest label of 150.2 gives 151.
    if (widest > textWidth) {
        textWidth = kotlin.math.min(kotlin.math.ceil(widest), MAX_TEXT)
        taskLabels = tasks.map { fitLabel(it.task, measurer, small, textWidth) }
    }
    val cardWidth = textWidth + 2 * PAD_X
    val pitch = cardWidth + GAP
    // n cards have only n − 1 gaps between them. With three 144-wide cards the pitch is 156, so
    // the plot is 3 × 156 − 12 = 456.
    val plotWidth = if (n > 0) n * pitch - GAP else 0.0
    val hasActors = actors.isNotEmpty()
    val dotPitch = jsRound(small * 1.5)

    // Legend items wrap onto further rows once a row would overrun its width.
    val legendWidth = max(plotWidth, 240.0)
    val legendItems = mutableListOf<LegendItem>()
    var legendRightEdge = 0.0
    var legendHeight = 0.0
    run {
        var cx = 0.0
        for (a in actors) {
            val label = fitLabel(a, measurer, small, legendWidth - 2 * DOT - 6)
            val w = 2 * DOT + 6 + label.width
            // Because of the cx > 0 test, the first item on a row is never moved to a new row,
            // even when it alone is wider than the legend.
            if (cx > 0 && cx + w > legendWidth) {
                cx = 0.0
                // A wrapped row starts 4 below the bottom of the tallest item placed so far.
                legendHeight += 4
            }
            // An item that continues a row takes the y of the item before it.
            val y = if (cx > 0) legendItems.last().y else legendHeight
            val h = max(label.height, dotPitch)
            legendItems.add(LegendItem(a, label, cx, y, h))
            cx += w
            legendRightEdge = max(legendRightEdge, cx)
            legendHeight = max(legendHeight, y + h)
            cx += LEGEND_GAP
        }
    }
    val bodyWidth = if (n > 0) GUTTER + plotWidth else 0.0
    val title = fitLabel(model.title, measurer, fontSize, max(bodyWidth, 320.0), base = 1)
    val headerHeight = if (title.height > 0) title.height + 2 * PAD_Y else 0.0
    // The canvas is as wide as the widest of the plot with its gutter, the title, and the longest
    // legend row.
    val width = max(max(bodyWidth, title.width), if (n > 0) GUTTER + legendRightEdge else 0.0)

    // The plot is centred in the full width; the cards hang below the section
    // bands and the score plot sits under them.
    val left = pad + (width - bodyWidth) / 2 + GUTTER
    val bandTop = pad + headerHeight
    val runs = mutableListOf<Run>()
    var bandHeight = 0.0
    var i = 0
    while (i < n) {
        var j = i + 1
        // Only tasks next to each other with the same section form one run, so a section name that
        // comes back later gets a band of its own.
        while (j < n && tasks[j].section == tasks[i].section) j++
        val label = if (tasks[i].section.isEmpty()) null
        else fitLabel(tasks[i].section, measurer, small, (j - i) * pitch - GAP - 2 * PAD_X, base = 1)
        if (label != null) bandHeight = max(bandHeight, max(label.height, dotPitch) + 2 * BAND_PAD)
        runs.add(Run(i, j - i, label))
        i = j
    }
    // The name block is never shorter than one dot row.
    val nameBlock = taskLabels.fold(dotPitch) { h, label -> max(h, label.height) }
    val cardHeight = PAD_Y + nameBlock + (if (hasActors) 2 * PAD_Y else 0.0) + PAD_Y
    val cardTop = bandTop + (if (bandHeight > 0) bandHeight + 6 else 0.0)
    // The extra FACE + 16 leaves room for a face drawn on the 5 line, whose centre is at plotTop,
    // so it does not reach the cards.
    val plotTop = cardTop + cardHeight + FACE + 16 // room for a face on the 5 line
    val plotHeight = LEVEL * 4 // 5..1
    val plotBottom = plotTop + plotHeight
    val plotRight = left + plotWidth

    val inner = StringBuilder()
    var height = bandTop
    if (n > 0) {
        // Horizontal level lines for scores 5 to 1, with the scores in the gutter.
        val grid = StringBuilder()
        val scale = StringBuilder()
        for (score in 5 downTo 1) {
            // Score 5 is at plotTop and each lower score is LEVEL further down, so score 1 is at
            // plotTop + 104.
            val y = plotTop + (5 - score) * LEVEL
            grid.append("M${num(left - 6)},${num(y)}H${num(plotRight)}")
            // Moving the baseline down by 0.35 of the font size puts the number at about the
            // middle of its line.
            scale.append("<text x=\"${num(left - 12)}\" y=\"${num(y + scorePx * 0.35)}\">$score</text>")
        }
        inner.append(
            "<path class=\"pele-grid\" d=\"$grid\" fill=\"none\" stroke=\"var(--_a)\"/>" +
                "<g class=\"pele-scale\" font-size=\"${jsStr(scorePx)}\" text-anchor=\"end\" fill=\"var(--_m)\">$scale</g>",
        )

        val plotLine = StringBuilder()
        val stems = StringBuilder()
        val faces = StringBuilder()
        val cards = mutableListOf<String>()
        tasks.forEachIndexed { idx, task ->
            val x = left + idx * pitch
            val cx = x + cardWidth / 2
            val score = task.score
            // A score that is not a number is drawn on the middle line (3). Other scores are held
            // to 1..5, so a 7 sits on the 5 line at plotTop and a 0 sits on the 1 line at plotTop
            // + 104.
            val clipped = if (score.isNaN()) 3.0 else kotlin.math.min(5.0, kotlin.math.max(1.0, score))
            val y = plotTop + (5 - clipped) * LEVEL
            // The first point starts the path and each later point adds a segment to it.
            plotLine.append((if (idx == 0) "M" else "L") + "${num(cx)},${num(y)}")
            // The stem runs from the card's foot down to the top of the face.
            stems.append("M${num(cx)},${num(cardTop + cardHeight)}V${num(y - FACE)}")
            // The mood uses the raw score, not the held one. Any comparison with NaN is false, so
            // a NaN score gets the neutral face, which matches its place on line 3.
            faces.append(face(cx, y, if (score > 3) "happy" else if (score < 3) "sad" else "neutral"))
            val people = task.people.filter { it.isNotEmpty() }
            // Each dot carries the person's name as a `<title>`.
            val dots = StringBuilder()
            // Dots normally sit DOT_STEP apart but close up to fit inside the card's padding.
            // max(…, 1) keeps the divisor at least 1 when there are 0 or 1 people. For example, a
            // 144-wide card leaves 144 − 20 − 10 = 114, so 11 people get a step of 11.4 instead of
            // 13.
            val step = kotlin.math.min(DOT_STEP, (cardWidth - 2 * PAD_X - 2 * DOT) / max(people.size - 1, 1).toDouble())
            people.forEachIndexed { k, p ->
                val dx = cx + (k - (people.size - 1) / 2.0) * step
                val dy = cardTop + cardHeight - PAD_Y - DOT
                dots.append(
                    "<circle class=\"pele-actor\" cx=\"${num(dx)}\" cy=\"${num(dy)}\" r=\"${jsStr(DOT)}\" " +
                        "fill=\"${seriesColor(actorIndex[p] ?: 0)}\" stroke=\"var(--_s)\">" +
                        "<title>${escText(p)}</title></circle>",
                )
            }
            cards.add(
                "<g class=\"pele-node pele-task\" data-id=\"${escText(task.task.jsTrim())}\">" +
                    "<rect x=\"${num(x)}\" y=\"${num(cardTop)}\" width=\"${num(cardWidth)}\" " +
                    "height=\"${num(cardHeight)}\" fill=\"var(--_s)\" stroke=\"var(--_b)\" style=\"rx:var(--_r)\"/>" +
                    labelSvg(taskLabels[idx], cx, cardTop + PAD_Y + nameBlock / 2, " font-size=\"${jsStr(small)}\"") +
                    dots +
                    "</g>",
            )
        }
        // Stems first, then the score line, then the faces on top.
        inner.append(
            "<path class=\"pele-stems\" d=\"$stems\" fill=\"none\" stroke=\"var(--_b)\" stroke-dasharray=\"2 3\"/>" +
                (if (n > 1) "<path class=\"pele-edge\" d=\"$plotLine\" fill=\"none\" stroke=\"var(--_l)\" stroke-linejoin=\"round\"/>" else "") +
                faces,
        )

        // Section bands and their cards: consecutive same-named sections
        // share one band.
        for (r in runs) {
            // The end index is held to cards.size so the sublist never runs past the last card.
            val group = cards.subList(r.start, kotlin.math.min(r.start + r.count, cards.size)).joinToString("")
            if (r.label == null) {
                inner.append(group)
                continue
            }
            val bx = left + r.start * pitch
            val bw = r.count * pitch - GAP
            inner.append(
                "<g class=\"pele-cluster pele-section\" data-id=\"${escText(tasks[r.start].section.jsTrim())}\">" +
                    "<rect x=\"${num(bx)}\" y=\"${num(bandTop)}\" width=\"${num(bw)}\" " +
                    "height=\"${num(bandHeight)}\" fill=\"var(--_a)\" style=\"rx:var(--_r)\"/>" +
                    labelSvg(
                        r.label,
                        bx + bw / 2,
                        bandTop + bandHeight / 2,
                        " font-size=\"${jsStr(small)}\" font-weight=\"var(--_hw)\"",
                    ) +
                    group +
                    "</g>",
            )
        }

        height = plotBottom + FACE
        if (legendItems.size > 0) {
            // The widest legend row is centred under the plot, not under the whole canvas.
            val legendLeft = left + (plotWidth - legendRightEdge) / 2 // centre the (possibly wrapped) legend
            val legendTop = height + 2 * PAD_Y
            val li = StringBuilder()
            for (it in legendItems) {
                val tx = legendLeft + it.x
                val ty = legendTop + it.y
                li.append(
                    "<g class=\"pele-legend-item\" data-id=\"${escText(it.name)}\">" +
                        "<circle cx=\"${num(tx + DOT)}\" cy=\"${num(ty + it.h / 2)}\" r=\"${jsStr(DOT)}\" fill=\"${seriesColor(actorIndex[it.name] ?: 0)}\"/>" +
                        labelSvg(it.label, tx + DOT * 2 + 6 + it.label.width / 2, ty + it.h / 2, "") +
                        "</g>",
                )
            }
            inner.append("<g class=\"pele-legend\" font-size=\"${jsStr(small)}\">$li</g>")
            height = legendTop + legendHeight
        }
    }
    val canvasWidth = ceil(width + 2 * pad)
    // With no tasks, height is still bandTop, and the max keeps the canvas at least two paddings
    // tall.
    val canvasHeight = ceil(max(height, pad) + pad)
    val body =
        labelSvg(title, pad + width / 2, pad + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
            inner
    val svg = svgDocument("journey", canvasWidth, canvasHeight, fontSize, options, model, body)
    return Rendered(svg, canvasWidth, canvasHeight, mutableListOf())
}

/** Vertical layout, used when the plan is turned to fit: steps stacked as
 *  cards, each with its face and score at the right. */
private fun verticalJourney(model: JourneyModel, options: RenderOptions): Rendered {
    val fontSize = options.fontSize ?: 16.0
    val small = jsRound(fontSize * 0.875)
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0
    // The column is the given width less padding on both sides. It never goes below 140.
    val column = (options.maxWidth ?: 320.0) - 2 * pad
    val maxWidth = max(140.0, column)
    val title = fitLabel(model.title, measurer, fontSize, maxWidth, base = 1)
    // One colour per person, as on the horizontal plan.
    val actors = journeyActors(model.tasks).filter { it.isNotEmpty() }.withIndex().associate { (i, a) -> a to i }
    var width = title.width
    var y = pad + if (title.height == 0.0) 0.0 else title.height + 2 * PAD_Y
    var section: String? = null
    val body = StringBuilder()

    model.tasks.forEachIndexed { index, task ->
        if (task.section != section) {
            section = task.section
            val heading = fitLabel(task.section, measurer, fontSize, maxWidth - 2 * PAD_Y, base = 1)
            if (heading.height != 0.0) {
                body.append(
                    labelSvg(
                        heading,
                        pad + PAD_Y + heading.width / 2,
                        y + heading.height / 2,
                        " class=\"pele-cluster-label\" font-weight=\"var(--_hw)\"",
                    ),
                )
                width = max(width, heading.width + 2 * PAD_Y)
                y += heading.height + PAD_Y
            }
        }
        // The task label wraps to the card's text width so a long name grows
        // the card downward; the face and score sit in the right-hand column.
        val text = maxWidth - 3 * PAD_X - 2 * FACE - 2 * PAD_X
        val label = fitLabel(task.task, measurer, small, text)
        val people = task.people.filter { it.isNotEmpty() }.map { it to fitLabel(it, measurer, small, maxWidth - 44) }
        val textHeight = max(label.height, 42.0)
        var cardHeight = 2 * PAD_Y + textHeight
        people.forEach { cardHeight += max(16.0, it.second.height) + 4 }
        // A label wider than the text width makes the card wider than the column instead of being
        // cut.
        val cardWidth = max(maxWidth, label.width + 3 * PAD_X + 2 * FACE + 2 * PAD_X)
        // A step is a node whose data-id is its position.
        body.append("<g class=\"pele-node pele-journey-step\" data-id=\"$index\">")
        body.append(
            "<rect x=\"${num(pad)}\" y=\"${num(y)}\" width=\"${num(cardWidth)}\" height=\"${num(cardHeight)}\" " +
                "fill=\"var(--_s)\" stroke=\"var(--_b)\" style=\"rx:var(--_r)\"/>",
        )
        body.append(labelSvg(label, pad + PAD_X + label.width / 2, y + PAD_Y + label.height / 2, " class=\"pele-label\""))
        // Face and score stacked at the card's right.
        val fx = pad + cardWidth - 28
        val fy = y + PAD_Y + FACE
        val score = task.score
        body.append(face(fx, fy, if (score > 3) "happy" else if (score < 3) "sad" else "neutral"))
        // A NaN score still gets its neutral face but no number.
        if (!score.isNaN()) {
            body.append(
                "<text class=\"pele-journey-score\" x=\"${num(fx)}\" y=\"${num(y + PAD_Y + 2 * FACE + small)}\" " +
                    "font-size=\"${jsStr(small)}\" text-anchor=\"middle\">${num(kotlin.math.min(5.0, kotlin.math.max(1.0, score)))}</text>",
            )
        }
        var dy = y + PAD_Y + textHeight + 4
        for ((actor, fitted) in people) {
            val row = max(16.0, fitted.height)
            body.append(
                "<circle class=\"pele-actor\" cx=\"${num(pad + 16)}\" cy=\"${num(dy + row / 2)}\" " +
                    "r=\"${jsStr(DOT)}\" fill=\"${seriesColor(actors[actor]!!)}\"/>" +
                    labelSvg(fitted, pad + 28 + fitted.width / 2, dy + row / 2, " class=\"pele-journey-actor\" font-size=\"${jsStr(small)}\""),
            )
            dy += row + 4
        }
        body.append("</g>")
        y += cardHeight
        // A connector is drawn only between cards. Its 16 length matches the 2 × PAD_Y gap added
        // after each card.
        if (index + 1 < model.tasks.size) {
            body.append("<path class=\"pele-edge\" d=\"M${num(pad + cardWidth / 2)},${num(y)}v16\" fill=\"none\" stroke=\"var(--_l)\"/>")
        }
        y += 2 * PAD_Y
        width = max(width, cardWidth)
    }

    val canvasWidth = ceil(width + 2 * pad)
    // The gap after the last card is taken back off, so the canvas ends one padding below the last
    // card.
    val canvasHeight = ceil(max(pad + title.height, y - if (model.tasks.isNotEmpty()) 2 * PAD_Y else 0.0) + pad)
    val inner = labelSvg(title, canvasWidth / 2, pad + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") + body
    val svg = svgDocument("journey", canvasWidth, canvasHeight, fontSize, options, model, inner)
    return Rendered(svg, canvasWidth, canvasHeight, mutableListOf())
}
