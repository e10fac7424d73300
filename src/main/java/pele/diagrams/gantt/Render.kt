/*
 * Renders a Gantt model as an SVG document. Numeric, string and flag settings come from the
 * `gantt` config block, with numbers clamped to a range. Each non-vertical task gets a row: one
 * row per task, or rows packed per section in compact mode. Times map linearly to x across the
 * plot area. Bars, tick labels and vertical-marker labels are placed next, each pushing
 * `extentRight` outward, and that value decides the final width. The markup pieces are then joined
 * in paint order. When no task has a finite start and end, only the title is emitted.
 */
package pele.diagrams.gantt

import kotlin.math.ceil
import kotlin.math.floor
import pele.LinkInfo
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.capWidth
import pele.js.JsRegExp
import pele.js.jsReplace
import pele.js.jsRound
import pele.js.jsSplit
import pele.js.jsStr
import pele.svg.esc
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.resolveStyle
import pele.svg.svgDocument
import pele.text.Label
import pele.text.TextMeasurer
import pele.text.defaultMeasurer
import pele.text.layoutLabel
import pele.util.linked

// Gantt chart renderer

private const val WIDTH = 800.0
/**
 * Lower bound on plot width, so wide margins can push the document past the requested width rather
 * than squeeze the plot.
 */
private const val MIN_PLOT = 240.0
private const val LABEL_GAP = 8.0
private val RE_BREAK = JsRegExp("<br\\s*\\/?>", "gi")

/** Numeric Gantt layout setting from the `gantt` config block, clamped to [min, max]. */
private fun setting(config: Map<String, Any?>, key: String, min: Double, max: Double): Double? {
  // Missing keys and values that are not a `Double`, such as an `Int`, yield null, and the caller
  // falls back to its default.
  val v = (config["gantt"] as? Map<*, *>)?.get(key) as? Double ?: return null
  if (!v.isFinite()) return null
  // Example: a `barHeight` of 500 with max 400 returns 400, and a `barGap` of -3 with min 0
  // returns 0.
  return v.coerceAtLeast(min).coerceAtMost(max)
}

/** String Gantt layout setting from the `gantt` config block. */
private fun text(config: Map<String, Any?>, key: String): String? = (config["gantt"] as? Map<*, *>)?.get(key) as? String

/** Boolean Gantt layout setting from the `gantt` config block. */
private fun flag(config: Map<String, Any?>, key: String): Boolean = (config["gantt"] as? Map<*, *>)?.get(key) == true

/** Lays a label out on a single line: `<br>` becomes a space and only the first wrapped line is kept. */
private fun oneLine(raw: String, measurer: TextMeasurer, size: Double): Label {
  // The 4000 wrap width makes wrapping rare; any extra lines are then dropped, and only `lines`,
  // `widths` and `width` are replaced in the copy.
  val label = layoutLabel(raw.jsReplace(RE_BREAK, " "), false, measurer, size, 4000.0)
  return if (label.lines.size <= 1) label
  else label.copy(lines = listOf(label.lines[0]), widths = listOf(label.widths[0]), width = label.widths[0])
}

/** A task has both a finite start and a finite end time. */
private fun scheduled(t: GanttTask): Boolean =
  t.startTime?.time?.isFinite() == true && t.endTime?.time?.isFinite() == true

/** Packs scheduled tasks into shared rows; unscheduled tasks get a row each. Returns the row count, at least 1. */
private fun packRows(tasks: List<GanttTask>, offset: Int, rowOf: MutableMap<GanttTask, Int>): Int {
  // Sorted by start time, with declaration order breaking ties, so packing is deterministic.
  val placed = tasks.filter { scheduled(it) }.sortedWith { a, b ->
    val d = a.startTime!!.time - b.startTime!!.time
    if (d == 0.0) a.order.compareTo(b.order) else if (d < 0.0) -1 else 1
  }
  val ends = ArrayList<Double>()
  for (t in placed) {
    val start = t.startTime!!.time
    var row = 0
    // First-fit search: a row is reused once its last end is at or before this start. Example: A
    // 0–10 goes to row 0; B 5–15 overlaps and opens row 1; C 10–20 reuses row 0.
    while (row < ends.size && start < ends[row]) row++
    if (row == ends.size) ends.add(t.endTime!!.time) else ends[row] = t.endTime!!.time
    rowOf[t] = offset + row
  }
  // Unscheduled tasks take fresh rows after all packed rows.
  var next = ends.size
  for (t in tasks) if (t !in rowOf) rowOf[t] = offset + next++
  return maxOf(next, 1)
}

fun renderGantt(model: GanttDb, config: Map<String, Any?>, options: RenderOptions): Rendered {
  val pt = options.fontSize ?: 16.0
  val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
  val pad = options.padding ?: 8.0
  val now = clock(options.now)
  // With the default 16 pt font this gives 13, and the lines below derive barHeight 24 (13×1.85
  // rounded), barGap 6 and rowHeight 30.
  val labelSize = setting(config, "fontSize", 4.0, 72.0) ?: jsRound(pt * 0.8125)
  val sectionSize = setting(config, "sectionFontSize", 4.0, 72.0) ?: labelSize
  val tickSize = jsRound(pt * 0.75)
  val barHeight = setting(config, "barHeight", 4.0, 400.0) ?: jsRound(labelSize * 1.85)
  val barGap = setting(config, "barGap", 0.0, 400.0) ?: jsRound(barHeight / 4.0)
  val rowHeight = barHeight + barGap
  // Number of section styles that section indices cycle through.
  val sectionStyles = jsRound(setting(config, "numberSectionStyles", 1.0, 1000.0) ?: 4.0)
  val compact = model.displayMode == "compact"
  val topAxis = model.topAxis || flag(config, "topAxis")
  val tasks = model.getTasks(now)
  val rows = tasks.filter { !it.vert }
  // Vertical markers without a finite start and end are dropped.
  val verts = tasks.filter { it.vert && scheduled(it) }

  // Section indices, in first-declared order
  val sections = LinkedHashMap<String, Int>()
  // Sections are numbered in order of first appearance; the number later selects the band style.
  for (t in rows) if (t.section !in sections) sections[t.section] = sections.size
  val rowOf = LinkedHashMap<GanttTask, Int>()
  val rowSection = ArrayList<String>()
  // `groupBy` keeps first-appearance order. Each group's rows start at the current `rowSection`
  // size, and `rowSection` records the section of every row.
  if (compact) for ((section, group) in rows.groupBy { it.section }) {
    val n = packRows(group, rowSection.size, rowOf)
    repeat(n) { rowSection.add(section) }
  } else for (t in rows) { rowOf[t] = rowSection.size; rowSection.add(t.section) }
  val rowCount = rowSection.size

  // Extent of the schedule in time - bars, milestones and verticals alike
  var start = Double.POSITIVE_INFINITY
  var end = Double.NEGATIVE_INFINITY
  for (t in tasks) if (scheduled(t)) {
    start = minOf(start, t.startTime!!.time)
    end = maxOf(end, t.endTime!!.time)
  }
  // True when no task is scheduled, because `start` is still +∞ and `end` is −∞.
  val spanless = !(start <= end)

  val topPad = pad
  val titleLabel = layoutLabel(model.title, false, measurer, pt, 4000.0, 1)
  val titleBandH = if (titleLabel.height > 0) titleLabel.height + 16.0 else 0.0
  if (spanless) {
    // Title-only document; the `maxOf(…, 1.0)` keeps width and height positive even for an empty
    // title.
    val w = ceil(maxOf(titleLabel.width, 1.0) + 2 * pad)
    val h = ceil(maxOf(titleLabel.height, 1.0) + 2 * pad)
    val body = labelSvg(titleLabel, w / 2, topPad + titleLabel.height / 2,
      " class=\"pele-title\" font-weight=\"var(--_tw)\"")
    return Rendered(svgDocument("gantt", w, h, pt, options, model, body), w, h, mutableListOf())
  }

  val sectionLabels = LinkedHashMap<String, Label>()
  var sectionColW = 0.0
  for (section in sections.keys) {
    // Section labels may wrap at 180 px; the widest one sets the section column.
    val label = layoutLabel(section, false, measurer, sectionSize, 180.0)
    sectionLabels[section] = label
    sectionColW = maxOf(sectionColW, label.width)
  }
  // Precedence: the model's own axis format, then `%d` for a `D` date format, then the config
  // value, then ISO-style dates.
  val axisFormat = when {
    model.axisFormat.isNotEmpty() -> model.axisFormat
    model.dateFormat == "D" -> "%d"
    else -> text(config, "axisFormat") ?: "%Y-%m-%d"
  }
  val tickLabel = { ms: Double -> timeFormat(axisFormat, JsDate(ms)) }
  // The wider of the first and last tick labels is the width sample used for margins and tick
  // count.
  val sampleW = maxOf(measurer.width(tickLabel(start), tickSize, 0), measurer.width(tickLabel(end), tickSize, 0))
  // Without a configured value, the left margin is the wider of the section column plus 24 and
  // half a tick label, so the first tick label is not cut off.
  val left = pad + (setting(config, "leftPadding", 0.0, 2000.0) ?: maxOf(if (sectionColW > 0) sectionColW + 24 else 0.0, sampleW / 2))
  val rightPadding = setting(config, "rightPadding", 0.0, 2000.0) ?: maxOf(16.0, sampleW / 2)
  val width = capWidth(options, setting(config, "useWidth", 100.0, 20000.0) ?: WIDTH, 280.0)
  // Example: width 800, pad 8, left 132, rightPadding 40 gives a plotWidth of 620.
  val plotWidth = maxOf(MIN_PLOT, width - left - rightPadding - pad)
  val right = left + plotWidth
  // Zero when all scheduled times are equal; every time then maps to the plot's centre.
  val scale = if (end > start) plotWidth / (end - start) else 0.0
  val x = { t: Double -> if (scale == 0.0) left + plotWidth / 2 else left + (t - start) * scale }
  val tickH = jsRound(tickSize * 1.75)
  val topPadding = setting(config, "topPadding", 0.0, 2000.0)
  val gridStart = setting(config, "gridLineStartPadding", 0.0, 2000.0)
  val headHeight = pad + titleBandH + if (topAxis) tickH else 0.0
  val plotTop = maxOf(headHeight, topPadding ?: 0.0)
  // `gridTop` is how far grid, axis and markers reach above `plotTop`. It is non-zero only when
  // both paddings are configured, and it never exceeds the room above the header.
  val gridTop = if (topPadding != null && gridStart != null) maxOf(0.0, minOf(topPadding - gridStart, plotTop - headHeight)) else 0.0
  fun rowTop(row: Int) = plotTop + row * rowHeight
  val plotH = maxOf(rowCount, 1) * rowHeight
  val plotBottom = plotTop + plotH

  // Bars and milestones. Labels that don't fit inside a bar go to its right, or to its left
  // when only that side has room.
  data class Bar(val task: GanttTask, val label: Label, val row: Int, val x0: Double, val x1: Double, val labelX: Double, val inside: Boolean)
  val bars = ArrayList<Bar>()
  // Rightmost x reached by any drawn content; it starts at the plot's right padding edge.
  var extentRight = right + rightPadding
  for (t in rows) {
    val label = oneLine(t.task, measurer, labelSize)
    val row = rowOf[t]!!
    if (!scheduled(t)) {
      // Unscheduled rows show only a label near the left edge; NaN coordinates mark them for the
      // drawing loop.
      val labelX = left + LABEL_GAP + label.width / 2
      extentRight = maxOf(extentRight, labelX + label.width / 2)
      bars.add(Bar(t, label, row, Double.NaN, Double.NaN, labelX, false))
      continue
    }
    var x0 = x(t.startTime!!.time)
    // `renderEndTime` takes precedence over `endTime`, and ordinary bars are at least 2 px wide.
    var x1 = maxOf(x(t.renderEndTime?.time ?: t.endTime!!.time), x0 + if (t.milestone) 0.0 else 2.0)
    if (t.milestone) {
      // A milestone becomes a square of side `barHeight`, centred midway between its start and
      // end.
      val center = x0 + (x(t.endTime!!.time) - x0) / 2
      x0 = center - barHeight / 2
      x1 = center + barHeight / 2
    }
    // Fits inside only with 16 px to spare, 8 px per side; milestone labels always sit outside.
    val inside = !t.milestone && label.width + 16.0 <= x1 - x0
    var labelX = (x0 + x1) / 2
    if (!inside) {
      val fitsRight = x1 + LABEL_GAP + label.width <= right + rightPadding
      val fitsLeft = x0 - LABEL_GAP - label.width >= left
      // The right side is preferred. The left is used only when the right lacks room and the left
      // has it; if neither fits, the label goes right and widens the document.
      labelX = if (fitsRight || !fitsLeft) x1 + LABEL_GAP + label.width / 2
      else x0 - LABEL_GAP - label.width / 2
      extentRight = maxOf(extentRight, labelX + label.width / 2)
    }
    bars.add(Bar(t, label, row, x0, x1, labelX, inside))
  }

  // Time axis ticks - grid and labels share the positions, labels drop on overlap.
  val interval = model.tickInterval?.takeIf { it.isNotEmpty() } ?: text(config, "tickInterval")?.takeIf { it.isNotEmpty() } ?: ""
  val weekday = model.weekday ?: (text(config, "weekday") ?: "sunday")
  // Target tick count between 2 and 10. Example: plotWidth 620 and sampleW 70 give floor(620/94) =
  // 6.
  val n = maxOf(2.0, minOf(10.0, floor(plotWidth / (sampleW + 24))))
  // `autoTicks` is used whenever `intervalTicks` returns null.
  val ticks = intervalTicks(interval, weekday, start, end, ceil(plotWidth / 3)) ?: autoTicks(start, end, n)
  val grid = StringBuilder()
  val axisLow = StringBuilder()
  val axisHigh = StringBuilder()
  var lastRight = Double.NEGATIVE_INFINITY
  var lastLabel = ""
  for (ms in ticks) {
    val tx = x(ms)
    grid.append("M${num(tx)},${num(plotTop - gridTop)}V${num(plotBottom)}")
    val s = tickLabel(ms)
    val w = measurer.width(s, tickSize, 0)
    // Every tick gets a grid line, but its label is skipped when it would start within 8 px of the
    // previous label or repeats its text.
    if (tx - w / 2 < lastRight + 8 || s == lastLabel) continue
    lastRight = tx + w / 2
    lastLabel = s
    extentRight = maxOf(extentRight, lastRight)
    val attrs = "x=\"${num(tx)}\" y=\"${num(plotBottom + tickH / 2 + 2 + tickSize * 0.35)}\" text-anchor=\"middle\">${esc(s)}</text>"
    axisLow.append("""<text $attrs""")
    if (topAxis) axisHigh.append("""<text x="${num(tx)}" y="${num(plotTop - gridTop - tickH / 2 - 2 + tickSize * 0.35)}" text-anchor="middle">${esc(s)}</text>""")
  }

  // Verticals, packed into label lanes under the axis
  val verticals = StringBuilder()
  val labelOut = StringBuilder()
  val laneEnds = ArrayList<Double>()
  val laneTop = plotBottom + tickH + 4.0
  val laneH = jsRound(labelSize * 1.5)
  // Verticals are placed left to right so lane packing sees them in time order.
  for (task in verts.sortedWith { a, b -> val d = a.startTime!!.time - b.startTime!!.time; if (d < 0) -1 else if (d > 0) 1 else 0 }) {
    val vx = x(task.startTime!!.time)
    val label = oneLine(task.task, measurer, labelSize)
    // Shifts the label right so it does not extend past the left padding.
    val cx = maxOf(pad + label.width / 2, vx)
    var lane = 0
    // Same first-fit packing as rows: a label takes the first lane whose last label ends more than
    // 8 px before it.
    while (lane < laneEnds.size && cx - label.width / 2 < laneEnds[lane] + 8) lane++
    if (lane == laneEnds.size) laneEnds.add(cx + label.width / 2) else laneEnds[lane] = cx + label.width / 2
    extentRight = maxOf(extentRight, laneEnds[lane])
    verticals.append("""<path class="pele-vert" data-id="${escText(task.id)}" d="M${num(vx)},${num(plotTop - gridTop)}V${num(plotBottom)}"/>""")
    labelOut.append(labelSvg(label, cx, laneTop + lane * laneH + laneH / 2, """ class="pele-vert-label" data-id="${escText(task.id)}""""))
  }

  // Final size covers every label extent and the title; height adds one band per vertical-label
  // lane.
  val width2 = ceil(maxOf(extentRight, pad + titleLabel.width) + pad)
  val height2 = ceil(plotBottom + tickH + (if (laneEnds.isNotEmpty()) 4 + laneEnds.size * laneH else 0.0) + pad)

  // Section bands first, grid lines on top of them, bars on top of that.
  val bands = StringBuilder()
  val sectionsOut = StringBuilder()
  var row = 0
  // Consecutive rows of the same section merge into one band. In non-compact mode, interleaved
  // sections produce separate bands for each run.
  while (row < rowCount) {
    val section = rowSection[row]
    var last = row + 1
    while (last < rowCount && rowSection[last] == section) last++
    val styleIndex = (sections[section]!!).toDouble() % sectionStyles
    val top = rowTop(row)
    val height = (last - row) * rowHeight
    // Skips the band when the chart has just one, unnamed section.
    if (sections.size > 1 || section != "") bands.append("""<rect class="pele-section pele-section-${jsStr(styleIndex)}" x="0" y="${num(top)}" width="${jsStr(width2)}" height="${num(height)}" fill="${if (styleIndex % 2.0 == 0.0) "var(--_s)" else "none"}"/>""")
    val label = sectionLabels[section]!!
    sectionsOut.append(labelSvg(label, pad + LABEL_GAP + label.width / 2, top + height / 2, """ class="pele-section-label" data-id="${escText(section)}"""", options.icons))
    row = last
  }

  // Excluded ranges - runs of invalid dates along the time axis.
  val excluded = StringBuilder()
  // Excluded days are scanned only when the span is under six years, walking one day at a time.
  if ((model.excludes.isNotEmpty() || model.includes.isNotEmpty()) && add(JsDate(start), 6.0, "y").time > end) {
    var run: JsDate? = null
    var runEnd: JsDate? = null
    fun close() {
      val s = run ?: return
      val e = runEnd ?: return
      // The run is widened to whole days, from the first day's midnight to the last day's end,
      // then clipped to the plot.
      val s0 = JsDate(s).apply { setHours(0.0, 0.0, 0.0, 0.0) }
      val e1 = JsDate(e).apply { setHours(23.0, 59.0, 59.0, 999.0) }
      val rx0 = maxOf(left, x(s0.time))
      val rx1 = minOf(right, x(e1.time))
      if (rx1 > rx0) excluded.append("""<rect x="${num(rx0)}" y="${num(plotTop)}" width="${num(rx1 - rx0)}" height="${num(plotH)}"/>""")
      run = null; runEnd = null
    }
    var d = JsDate(start)
    while (d.time <= end) {
      // Consecutive invalid days extend the current run; a valid day closes it.
      if (model.isInvalidDate(d)) { if (run == null) run = d; runEnd = d } else close()
      d = addDays(d, 1.0)
    }
    close()
  }

  // Task bars and milestones with their labels.
  val links = ArrayList<LinkInfo>()
  val tasksOut = StringBuilder()
  for (bar in bars) {
    val t = bar.task
    val band = bar.row * rowHeight
    // Vertical centre of the task's row.
    val cy = plotTop + band + rowHeight / 2
    val state = if (t.active) "active" else if (t.done) "done" else ""
    var cls = "pele-task"
    if (state != "") cls += " pele-$state"
    if (t.crit) cls += " pele-crit"
    if (t.milestone) cls += " pele-milestone"
    if ("clickable" in t.classes) cls += " pele-clickable"
    var body: String
    var fillAttr = ""
    // Unscheduled task: label only, drawn in the muted colour.
    if (bar.x0.isNaN()) {
      cls += " pele-unscheduled"
      fillAttr = " fill=\"var(--_m)\""
      body = ""
    } else {
      val stroke = if (t.crit) "var(--pele-critical,#e45756)" else "var(--_c)"
      val fill = when {
        state == "done" -> "fill=\"var(--_a)\" "
        // Active tasks use the stroke colour at quarter opacity.
        state == "active" -> "fill=\"${stroke}\" fill-opacity=\"0.25\" "
        else -> "fill=\"$stroke\" "
      }
      val outline = if (state == "done" && !t.crit) "stroke=\"var(--_b)\"" else "stroke=\"$stroke\""
      body = if (t.milestone) {
        val mx = (bar.x0 + bar.x1) / 2
        val half = barHeight / 2
        "<path d=\"M${num(mx)},${num(cy - half)}L${num(mx + half)},${num(cy)}L${num(mx)},${num(cy + half)}L${num(mx - half)},${num(cy)}Z\" $fill$outline stroke-linejoin=\"round\"/>"
      } else {
        "<rect x=\"${num(bar.x0)}\" y=\"${num(cy - barHeight / 2)}\" width=\"${num(bar.x1 - bar.x0)}\" height=\"${num(barHeight)}\" $fill$outline style=\"rx:var(--_r)\"/>"
      }
      // Labels inside state-less bars get the background colour for contrast against the solid
      // fill; done labels outside get the muted colour.
      if (bar.inside) fillAttr = if (state == "") " fill=\"var(--_bg)\"" else ""
      else if (state == "done") fillAttr = " fill=\"var(--_m)\""
    }
    body += labelSvg(bar.label, bar.labelX, cy, """ class="pele-label"$fillAttr""")
    val href = model.links[t.id]
    // Linked tasks have their markup wrapped, and the link is recorded in `links` for the result.
    if (href != null) body = linked(body, href, t.id, links, options)
    tasksOut.append("""<g class="$cls" data-id="${escText(t.id)}">$body</g>""")
  }

  // Today marker: a vertical line at the current time, with a small arrow unless a style is given.
  var today = ""
  // Drawn only when now lies within a non-zero span and the marker is not `off`.
  if (model.todayMarker != "off" && now in start..end && end > start) {
    val tx = x(now)
    val top = plotTop - gridTop
    // A comma-separated style string becomes line attributes, and the small arrowhead is then
    // omitted.
    val style = if (model.todayMarker.isNotEmpty()) resolveStyle(model.todayMarker.jsSplit(",")).line else ""
    today = """<g class="pele-today"><path d="M${num(tx)},${num(top)}V${num(plotBottom)}" fill="none" stroke="var(--_c)" stroke-width="2"$style/>${if (style.isNotEmpty()) "" else """<path d="M${num(tx - 4)},${num(top - 5)}H${num(tx + 4)}L${num(tx)},${num(top + 1)}Z" fill="var(--_c)"/>"""}</g>"""
  }

  val axisPath = "M${num(left)},${num(plotBottom)}H${num(right)}" + if (topAxis) "M${num(left)},${num(plotTop - gridTop)}H${num(right)}" else ""
  // Paint order: title, bands, excluded ranges, grid, verticals, today marker, tasks, section
  // labels, axis labels, vertical labels.
  val out = labelSvg(titleLabel, width2 / 2, topPad + titleLabel.height / 2, """ class="pele-title" font-weight="var(--_tw)"""") +
    (if (bands.isNotEmpty()) """<g class="pele-sections">$bands</g>""" else "") +
    (if (excluded.isNotEmpty()) """<g class="pele-excluded" fill="var(--_a)">$excluded</g>""" else "") +
    """<g class="pele-grid" fill="none"><path d="$grid" stroke="var(--_b)" stroke-dasharray="1 3"/><path d="$axisPath" stroke="var(--_b)"/></g>""" +
    (if (verticals.isNotEmpty()) """<g class="pele-verts" fill="none" stroke="var(--_l)" stroke-width="1.5" stroke-dasharray="4 3">$verticals</g>""" else "") +
    today +
    """<g class="pele-tasks" font-size="${num(labelSize)}">$tasksOut</g>""" +
    """<g class="pele-section-labels" font-size="${num(sectionSize)}">$sectionsOut</g>""" +
    """<g class="pele-axis" font-size="${jsStr(tickSize)}" fill="var(--_m)">$axisLow$axisHigh</g>""" +
    (if (labelOut.isNotEmpty()) """<g class="pele-vert-labels" font-size="${num(labelSize)}">$labelOut</g>""" else "")
  return Rendered(svgDocument("gantt", width2, height2, pt, options, model, out), width2, height2, links)
}
