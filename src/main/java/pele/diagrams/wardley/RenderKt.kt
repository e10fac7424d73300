/*
 * Renders a Wardley map model as an SVG document and returns it with its pixel size. renderWardley
 * works out the natural plot width and hands fitWidth a callback to draw, which gets back the plot
 * width to use and a shrink flag. draw builds the SVG fragments in a fixed order: frame, node
 * positions, pipelines, links, trends, nodes, annotations, notes and forces. Each fragment reports
 * its ink bounds to the local grow, and those bounds later size the canvas. Pipelines move parent
 * nodes before links read them, links mark label corners through occupy for the node pass, and
 * reach caches anchor labels in the shared labels map.
 */
package pele.diagrams.wardley

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.fitWidth
import pele.js.cmp
import pele.js.jsHypot
import pele.js.jsRound
import pele.js.jsStr
import pele.svg.esc
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.marker
import pele.svg.markerTrim
import pele.svg.num
import pele.svg.sharedStyle
import pele.svg.spanStyle
import pele.svg.svgDocument
import pele.svg.textStyle
import pele.text.Label
import pele.text.TextMeasurer
import pele.text.defaultMeasurer
import pele.text.layoutLabel

/**
 * Stage names used when the model gives no stages or an empty list.
 */
private val DEFAULT_STAGES = listOf("Genesis", "Custom Built", "Product", "Commodity")
/**
 * Removed once from each side of the clamped block size in blockW, so a 900 px block leaves an 804
 * px plot.
 */
private const val CANVAS_MARGIN = 48.0
/**
 * Radius of a component circle; many gaps and boxes below are multiples of it.
 */
private const val R = 6.0
private const val SQUARE = 10.0
private const val LABEL_OFFSET = 8.0
private const val PIPELINE_PAD = 15.0
/**
 * Body width of an accelerator or deaccelerator arrow; the next two give its body height and head
 * length, all in pixels.
 */
private const val FORCE_WIDTH = 60.0
private const val FORCE_HEIGHT = 30.0
private const val FORCE_HEAD = 20.0
/**
 * Colours are written as CSS custom property references, so the actual colours come from the
 * document's styles.
 */
private const val ACCENT = "var(--_c)"
private const val LINE = "var(--_l)"

/** Reads a numeric knob from the `wardley-beta` config object, falling back when it is missing or out of range. */
private fun setting(config: Map<String, Any?>, key: String, fallback: Double, min: Double, max: Double): Double {
  // Only a Double value counts; a value of any other type, or a missing config block, leads to the
  // fallback.
  val d = (config["wardley-beta"] as? Map<*, *>)?.get(key) as? Double
  return if (d != null && d >= min && d <= max) d else fallback
}

private fun clamp(value: Double, min: Double, max: Double): Double =
  if (value < min) min else if (value > max) max else value

/**
 * Picks a plot dimension from the model's size, then the config, then the fallback, and returns
 * the drawable span after margins.
 */
private fun blockW(config: Map<String, Any?>, given: Double?, key: String, fallback: Double): Double {
  // The abs test fails for NaN and both infinities, so a non-finite model size defers to the
  // config value.
  val n = if (given != null && abs(given) <= Double.MAX_VALUE) given else setting(config, key, fallback, 1.0, 1e6)
  // The size is held to 200..10000 before the margins are removed, e.g. a given width of 100
  // becomes 200 - 96 = 104.
  return clamp(n, 200.0, 10000.0) - 2 * CANVAS_MARGIN
}

fun renderWardley(model: WardleyModel, config: Map<String, Any?>, options: RenderOptions): Rendered {
  val naturalPlotW = blockW(config, model.size?.width, "width", 900.0)
  // fitWidth gets the natural plot width and 160 and calls back with the width to draw at; shrink
  // switches labels to narrower wrap widths.
  return fitWidth(options, naturalPlotW, 160.0) { plotW, shrink ->
    draw(model, config, options, plotW, naturalPlotW, shrink)
  }
}

private fun draw(
  model: WardleyModel,
  config: Map<String, Any?>,
  options: RenderOptions,
  plotW: Double,
  naturalPlotW: Double,
  shrink: Boolean,
): Rendered {
  // With the default 16 px font, label text is jsRound(13) = 13 px and small text jsRound(11) = 11
  // px.
  val fontSize = options.fontSize ?: 16.0
  val fontLabel = jsRound(fontSize * 0.8125)
  val fontSmall = jsRound(fontSize * 0.6875)
  val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
  val padding = options.padding ?: 8.0

  // The X-axis fills its block; the plot height follows the width's scale, but never drops below three quarters.
  val plotH = blockW(config, model.size?.height, "height", 600.0) * max(0.75, plotW / naturalPlotW)
  val showGrid = (config["wardley-beta"] as? Map<*, *>)?.get("showGrid") == true
  // The envelope starts as the plot rectangle (0,0)-(plotW,plotH), because DoubleRef starts at
  // zero. grow only widens it.
  val minX = Ref.DoubleRef()
  val minY = Ref.DoubleRef()
  val maxX = Ref.DoubleRef(); maxX.element = plotW
  val maxY = Ref.DoubleRef(); maxY.element = plotH
  fun grow(x0: Double, y0: Double, x1: Double, y1: Double) {
    if (x0 < minX.element) minX.element = x0
    if (y0 < minY.element) minY.element = y0
    if (x1 > maxX.element) maxX.element = x1
    if (y1 > maxY.element) maxY.element = y1
  }

  // Places a label centred on (x, y) and adds its box to the envelope.
  fun centered(label: Label, x: Double, y: Double, attrs: String): String {
    grow(x - label.width / 2, y - label.height / 2, x + label.width / 2, y + label.height / 2)
    return labelSvg(label, x, y, attrs, options.icons)
  }

  // Places a start-anchored label whose first baseline is y. Its ink is taken to start one font
  // size above y and end 4 px below the label height.
  fun starting(label: Label, x: Double, y: Double, attrs: String): String {
    grow(x, y - label.size, x + label.width, y - label.size + label.height + 4)
    return startLabel(label, x, y, attrs)
  }

  // When shrinking, the default wrap width is half the plot, kept within 64..120. Example: plotW
  // 160 gives 80. Otherwise labels wrap only past 4000 px.
  fun text(raw: String, size: Double, maxWidth: Double = if (shrink) max(64.0, min(120.0, plotW / 2)) else 4000.0, style: Int = 0): Label =
    layoutLabel(raw, false, measurer, size, maxWidth, style)

  // Model coordinates run 0-100 on both axes; y is flipped so 0 is the bottom of the plot.
  fun x(value: Double) = value / 100 * plotW
  fun y(value: Double) = plotH - value / 100 * plotH

  // The frame: stage boundaries (equal widths, or the authored 0-1 positions), the axes and the stage labels.
  var frame = ""
  var stageLabels = ""
  var stageBottom = plotH
  val stages = model.axes.stages?.takeIf { it.isNotEmpty() } ?: DEFAULT_STAGES
  val boundaries = model.axes.stageBoundaries
  // Authored boundaries apply only when there is one per stage. Otherwise four stages end at 0.25,
  // 0.5, 0.75 and 1.
  val authored = boundaries != null && boundaries.size == stages.size
  var start = 0.0
  stages.forEachIndexed { index, stage ->
    val end = if (authored) clamp(boundaries!![index], 0.0, 1.0) else (index + 1).toDouble() / stages.size
    // A divider is drawn at the start of every stage except the first, so the y axis doubles as
    // the first edge.
    if (index > 0) frame += """<path class="pele-wardley-stage" d="M${num(start * plotW)},0V${num(plotH)}" stroke="var(--_b)" stroke-dasharray="4 4"/>"""
    // Stage labels wrap to the stage's width less 12 px, but never narrower than 48 px.
    val label = text(stage, fontLabel, max(48.0, abs(end - start) * plotW - 12))
    stageLabels += centered(label, (start + end) / 2 * plotW, plotH + LABEL_OFFSET + label.height / 2,
      """ class="pele-wardley-stage-label" font-size="${jsStr(fontLabel)}" fill="var(--_m)"""")
    // Tracks the lowest stage label, so the x-axis label and the legend sit below all of them.
    stageBottom = max(stageBottom, plotH + LABEL_OFFSET + label.height)
    start = end
  }
  if (showGrid) for (step in 1..3)
    frame += """<path class="pele-wardley-grid" d="M${num(plotW * step / 4)},0V${num(plotH)}M0,${num(plotH * step / 4)}H${num(plotW)}" stroke="var(--_b)" stroke-dasharray="2 6"/>"""
  frame += """<path class="pele-wardley-axis" d="M0,0V${num(plotH)}H${num(plotW)}" stroke="$LINE"/>"""
  val xAxisLabel = text(model.axes.xLabel ?: "Evolution", fontLabel)
  val yAxisLabel = text(model.axes.yLabel ?: "Visibility", fontLabel)
  val axisAttrs =  """ class="pele-wardley-axis-label" font-size="${jsStr(fontLabel)}" font-weight="var(--_hw)""""
  // The y-axis label is rotated -90 degrees about (-16, plotH/2), its own centre, so it turns in
  // place left of the axis.
  val axisLabels = centered(xAxisLabel, plotW / 2, stageBottom + LABEL_OFFSET * 0.75 + xAxisLabel.height / 2, axisAttrs) +
    labelSvg(yAxisLabel, -2 * LABEL_OFFSET, plotH / 2, axisAttrs + """ transform="rotate(-90 -16 ${num(plotH / 2)})"""")
  grow(-2 * LABEL_OFFSET - yAxisLabel.height / 2, 0.0, 0.0, 0.0) // the rotated label's ink
  // Default top of the annotation list when the model gives no box position.
  val legendTop = stageBottom + LABEL_OFFSET * 0.75 + xAxisLabel.height + 10

  // Positions first: pipelines, links and trends attach to them.
  val positions = LinkedHashMap<String, Placed>()
  // Every node must carry x and y; a null coordinate throws here. Placed positions are mutable so
  // pipelines can move their parent.
  for (node in model.nodes) positions[node.id] = Placed(x(node.x!!), y(node.y!!), node)

  // Pipelines: a box around the member span; the parent node sits centred just above it.
  var pipelines = ""
  val pipelineMembers = LinkedHashMap<String, Set<String>>()
  for (pipeline in model.pipelines) {
    // Recorded even when no member is placed, because the link pass uses it to skip
    // member-to-parent links.
    pipelineMembers[pipeline.nodeId] = LinkedHashSet(pipeline.componentIds)
    val members = pipeline.componentIds.mapNotNull { positions[it] }
    if (members.isEmpty()) continue
    val sorted = members.sortedWith { a, b -> cmp(a.x - b.x) }
    val left = sorted.first().x
    val right = sorted.last().x
    // The bar top is 12 px above the leftmost member's centre, and the box is 24 px tall.
    val barTop = sorted.first().y - R * 2
    positions[pipeline.nodeId]?.let { parent ->
      parent.x = (left + right) / 2
      parent.y = barTop - SQUARE / 6
    }
    // The box extends 15 px beyond the outermost members on each side.
    grow(left - PIPELINE_PAD, barTop, right + PIPELINE_PAD, barTop + R * 4)
    pipelines += """<g class="pele-wardley-pipeline" data-id="${escText(pipeline.nodeId)}"><rect x="${num(left - PIPELINE_PAD)}" y="${num(barTop)}" width="${num(right - left + 2 * PIPELINE_PAD)}" height="${num(R * 4)}" fill="var(--_s)" stroke="var(--_b)" style="rx:var(--_r)"/>""" +
      if (sorted.size > 1) """<path d="M${num(left)},${num(sorted.first().y)}H${num(right)}" stroke="$LINE" stroke-dasharray="4 4"/>""" else ""
    pipelines += "</g>"
  }

  // Flow links: each end stops short of the node it lands on.
  val labels = HashMap<WardleyNode, Label>()
  val chosen = HashMap<Placed, Int>()
  var links = ""
  for (link in model.links) {
    val a = positions[link.source]
    val b = positions[link.target]
    // Links to unknown nodes and links from a node to itself are dropped.
    if (a == null || b == null || a === b) continue
    // A member-to-parent link inside a pipeline is implied by the box and not drawn.
    if (pipelineMembers[link.target]?.contains(link.source) == true) continue // implicit pipeline link
    val dx = b.x - a.x
    val dy = b.y - a.y
    val length = jsHypot(dx, dy)
    // Near-coincident ends are skipped before dividing by the length.
    if (length < .01) continue
    val ux = dx / length
    val uy = dy / length
    // reach gives the distance from a node's centre to its outline along the link, so the line
    // starts and ends at the node edges.
    val fromReach = reach(labels, fontLabel, shrink, plotW, measurer, a, ux, uy)
    val toReach = reach(labels, fontLabel, shrink, plotW, measurer, b, ux, uy)
    // If the two outlines meet or overlap, no line is drawn.
    if (fromReach + toReach >= length) continue
    // The source end points along u and the target end along -u. Both corners are marked so labels
    // avoid them.
    occupy(chosen, a, ux, uy)
    occupy(chosen, b, -ux, -uy)
    var s1x = a.x + ux * fromReach
    var s1y = a.y + uy * fromReach
    var s2x = b.x - ux * toReach
    var s2y = b.y - uy * toReach
    var markers = ""
    if (link.flow == "forward" || link.flow == "bidirectional") {
      markers += marker("arrow_point", s2x, s2y, ux, uy, LINE)
      // The line is shortened by the marker's trim so it does not run through the arrowhead; the
      // backward case does the same at the source.
      s2x -= ux * markerTrim("arrow_point")
      s2y -= uy * markerTrim("arrow_point")
    }
    if (link.flow == "backward" || link.flow == "bidirectional") {
      markers += marker("arrow_point", s1x, s1y, -ux, -uy, LINE)
      s1x += ux * markerTrim("arrow_point")
      s1y += uy * markerTrim("arrow_point")
    }
    var labelSvg = ""
    val linkLabel = link.label
    if (!linkLabel.isNullOrEmpty()) {
      val label = text(linkLabel, fontSmall + 1, 200.0, 0)
      // Labels sit on the perpendicular side chosen by the link's x direction. A left-to-right
      // horizontal link (ux 1, uy 0) gets perp (0, -1), so the label goes above at offset 5 +
      // height/2.
      val side = if (ux >= 0) 1.0 else -1.0
      val perpX = uy * side
      val perpY = -ux * side
      val offset = LABEL_OFFSET * .625 + abs(perpX) * label.width / 2 + abs(perpY) * label.height / 2
      labelSvg = centered(label, (a.x + b.x) / 2 + perpX * offset, (a.y + b.y) / 2 + perpY * offset,
        """ class="pele-edge-label" font-size="${jsStr(fontSmall + 1)}" fill="var(--_m)"""")
    }
    links += """<g class="pele-edge${if (link.dashed == true) " pele-wardley-dashed" else ""}" data-id="${escText(link.source)}-${escText(link.target)}"><path d="M${num(s1x)},${num(s1y)}L${num(s2x)},${num(s2y)}" stroke="$LINE"${if (link.dashed == true) """ stroke-dasharray="6 6"""" else ""}/>$markers$labelSvg</g>"""
  }

  // Evolution arrows: a dashed line from the node to a hollow circle at its target.
  var trends = ""
  for (trend in model.trends) {
    val origin = positions[trend.nodeId] ?: continue
    val targetX = x(trend.targetX)
    val targetY = y(trend.targetY)
    val length = jsHypot(targetX - origin.x, targetY - origin.y)
    val gap = LABEL_OFFSET
    var line = ""
    // Reach is only computed for a non-zero length, which avoids a division by zero.
    val reached = if (length > 0) reach(labels, fontLabel, shrink, plotW, measurer, origin, (targetX - origin.x) / length, (targetY - origin.y) / length) else 0.0
    // The dashed line appears only when the target is more than reach + R + 4 away. The hollow
    // target circle is always drawn.
    if (length > reached + R + 4) {
      val ux = (targetX - origin.x) / length
      val uy = (targetY - origin.y) / length
      // The arrow tip stops 8 px short of the target centre, 2 px outside its 6 px circle.
      val endX = targetX - ux * gap
      val endY = targetY - uy * gap
      line = """<path d="M${num(origin.x + ux * reached)},${num(origin.y + uy * reached)}L${num(endX - ux * markerTrim("arrow_point"))},${num(endY - uy * markerTrim("arrow_point"))}" stroke="$ACCENT" stroke-dasharray="4 4"/>""" +
        marker("arrow_point", endX, endY, ux, uy, ACCENT)
    }
    grow(targetX - R, targetY - R, targetX + R, targetY + R)
    trends += """<g class="pele-wardley-trend" data-id="${escText(trend.nodeId)}">$line<circle cx="${num(targetX)}" cy="${num(targetY)}" r="${jsStr(R)}" fill="var(--_bg)" stroke="$ACCENT"/></g>"""
  }

  // The nodes and their labels.
  var nodes = ""
  // LinkedHashMap order draws nodes in model order, using the positions pipelines may have moved.
  for (placed in positions.values) {
    val node = placed.node
    val (nx, ny) = placed.x to placed.y
    val isAnchor = node.className == "anchor"
    var mark = ""
    val source = node.sourceStrategy
    if (!source.isNullOrEmpty()) {
      // Strategies other than build, buy and outsource, including market, get a ring filled with
      // the background colour.
      val fill = when (source) { "build" -> "var(--_s)"; "buy" -> "var(--_a)"; "outsource" -> "var(--_m)"; else -> "var(--_bg)" }
      mark += """<circle class="pele-wardley-$source" cx="${num(nx)}" cy="${num(ny)}" r="${jsStr(R + 6)}" fill="$fill" stroke="$LINE"/>"""
    }
    when {
      source == "market" -> {
        // The triangle's vertices lie armLength from the centre, with the base half-width and base
        // offset from cos and sin of 30 degrees. Each vertex gets a small circle.
        val armLength = 7.199999999999999
        val half = armLength * cos((Math.PI / 6.0))
        val bottom = ny + armLength * sin((Math.PI / 6.0))
        mark += """<path d="M${num(nx)},${num(ny - armLength)}L${num(nx - half)},${num(bottom)}H${num(nx + half)}Z" fill="none" stroke="$LINE"/>"""
        for ((cx, cy) in listOf(nx to ny - armLength, nx - half to bottom, nx + half to bottom))
          mark += """<circle cx="${num(cx)}" cy="${num(cy)}" r="${num(4.199999999999999)}" fill="var(--_bg)" stroke="$LINE"/>"""
      }
      // The market glyph takes precedence over the parent square. Anchors get no centre mark,
      // though a strategy ring still applies.
      node.isPipelineParent == true ->
        mark += """<rect x="${num(nx - SQUARE / 2)}" y="${num(ny - SQUARE / 2)}" width="${jsStr(SQUARE)}" height="${jsStr(SQUARE)}" fill="var(--_bg)" stroke="$LINE"/>"""
      !isAnchor -> mark += """<circle cx="${num(nx)}" cy="${num(ny)}" r="${jsStr(R)}" fill="var(--_bg)" stroke="$LINE"/>"""
    }
    if (node.inertia == true) {
      // The inertia bar sits 15 px right of a parent square or 16 px right of a circle, plus 10 px
      // if a strategy ring is drawn.
      val inset = (if (node.isPipelineParent == true) SQUARE / 2 else R) + 10
      val offset = inset + if (source.isNullOrEmpty()) 0.0 else 10.0
      mark += """<rect class="pele-wardley-inertia" x="${num(nx + offset)}" y="${num(ny - R)}" width="4" height="${jsStr(R * 2)}" fill="$LINE"/>"""
    }
    // Anchor labels sit centred just above the anchor; other labels take a corner free of links,
    // unless label offsets were given.
    val dx = node.labelOffsetX?.let { clamp(it, -5000.0, 5000.0) }
    val dy = node.labelOffsetY?.let { clamp(it, -5000.0, 5000.0) }
    val overridden = dx != null || dy != null
    var labelSvg: String? = null
    if (isAnchor) {
      // Reuses the label reach cached when a link touched this anchor, so the link ends and the
      // label agree. The label is made in style 1.
      val label = labels[node] ?: text(node.label, fontLabel, if (shrink) max(64.0, plotW / 2) else 4000.0, 1)
      // Without offsets, an anchor's label is centred 3 px above the anchor point.
      labelSvg = centered(label, nx + (dx ?: 0.0), ny + (dy ?: (-LABEL_OFFSET * .375)),
        """ class="pele-label" font-size="${jsStr(fontLabel)}" font-weight="var(--_hw)"""")
    } else {
      val label = text(node.label, fontLabel)
      val attrs = """ class="pele-label" font-size="${jsStr(fontLabel)}""""
      val gap = LABEL_OFFSET + if (source.isNullOrEmpty()) 0.0 else 10.0
      labelSvg = when {
        // With an offset on only one axis, the other axis falls back to the default gap, and the
        // label is start-anchored from there.
        overridden -> starting(label, nx + (dx ?: gap), ny + (dy ?: -gap), attrs)
        // Pipeline members put their label centred below the dot, clear of the box's lower edge.
        node.inPipeline == true -> centered(label, nx, ny + R * 2 + LABEL_OFFSET * .5 + label.height / 2, attrs)
        else -> {
          val taken = chosen[placed] ?: 0
          // Bits match occupy: 1 is up-right, 2 down-right, 4 up-left and 8 down-left. The first
          // free corner wins, and 1 is used when all are taken. Example: taken 3 picks 4, up-left,
          // so the label ends gap px left of the node.
          val corner = if ((taken and 1) == 0) 1 else if ((taken and 2) == 0) 2 else if ((taken and 4) == 0) 4 else if ((taken and 8) == 0) 8 else 1
          val right = corner == 1 || corner == 2
          val up = corner == 1 || corner == 4
          starting(label, if (right) nx + gap else nx - gap - label.width,
            if (up) ny - gap else ny + gap + fontLabel * .75, attrs)
        }
      }
    }
    // Reserves the mark area and 20 px to its right whatever the label placement.
    grow(nx - R * 2, ny - R * 2, nx + R * 2 + LABEL_OFFSET * 2.5, ny + R * 2)
    val cls = when {
      isAnchor -> "anchor"
      node.isPipelineParent == true -> "pipeline-parent"
      node.inPipeline == true -> "pipeline-component"
      else -> "component"
    }
    nodes += """<g class="pele-node pele-wardley-$cls" data-id="${escText(node.id)}">$mark$labelSvg</g>"""
  }

  // Numbered annotations.
  var annotations = ""
  for (annotation in model.annotations) {
    // The number label is laid out once and reused for each coordinate of the annotation.
    val mark = text(jsStr(annotation.number), fontSmall, 4000.0, 1)
    var marks = ""
    for (point in annotation.coordinates) {
      val px = x(point.x)
      val py = y(point.y)
      // Circle radius is at least 10 and widens with the number, e.g. a 14 px wide number gives
      // 11.
      val box = max(R + 4, mark.width / 2 + 4)
      grow(px - box, py - box, px + box, py + box)
      marks += """<circle cx="${num(px)}" cy="${num(py)}" r="${num(box)}" fill="var(--_bg)" stroke="$LINE"/>""" +
        labelSvg(mark, px, py, """ font-size="${jsStr(fontSmall)}" font-weight="var(--_hw)"""")
    }
    annotations += """<g class="pele-wardley-annotation" data-id="${escText(jsStr(annotation.number))}">$marks</g>"""
  }
  // Only annotations with text are listed, ascending by number.
  val listed = model.annotations.filter { !it.text.isNullOrEmpty() }.sortedWith { a, b -> cmp(a.number - b.number) }
  if (listed.isNotEmpty()) {
    val lines = listed.map {
      // List lines wrap at 320 px, or when shrinking at the plot width less 20 but no less than
      // 80.
      text("${jsStr(it.number)}. ${it.text}", fontLabel, if (shrink) max(80.0, plotW - 20) else 320.0, 0)
    }
    val width = lines.fold(0.0) { acc, line -> max(acc, line.width) } + 20
    val height = lines.sumOf { it.height } + 14
    // A given box position is clamped so the box stays inside the plot. Without one, the list
    // starts at the left edge below the axis labels.
    val boxX = model.annotationsBox?.let { clamp(x(it.x), 0.0, max(0.0, plotW - width)) } ?: 0.0
    val boxY = model.annotationsBox?.let { clamp(y(it.y), 0.0, max(0.0, plotH - height)) } ?: legendTop
    grow(boxX, boxY, boxX + width, boxY + height)
    var rows = ""
    var cursor = boxY + LABEL_OFFSET * .875
    for (line in lines) {
      // Each row's baseline sits half a line height plus 0.35 of the font below the running
      // cursor.
      rows += startLabel(line, boxX + LABEL_OFFSET * 1.25, cursor + line.lineHeight / 2 + fontLabel * .35, """ font-size="${jsStr(fontLabel)}"""")
      cursor += line.height
    }
    annotations += """<g class="pele-wardley-annotations"><rect x="${num(boxX)}" y="${num(boxY)}" width="${num(width)}" height="${num(height)}" fill="var(--_bg)" stroke="var(--_b)" style="rx:var(--_r)"/>$rows</g>"""
  }

  // Free notes, then the accelerator and deaccelerator arrows.
  var freeNotes = ""
  for (note in model.notes) {
    // Notes wrap at 360 px or 60% of the plot, whichever is smaller, and start at their point.
    val label = text(note.text, fontLabel, min(360.0, plotW * .6), 1)
    freeNotes += starting(label, x(note.x), y(note.y), """ class="pele-wardley-note" font-size="${jsStr(fontLabel)}" font-weight="var(--_hw)"""")
  }
  var forces = ""

  // Draws an arrow 60 px long with its tail point at (x0, y0). Its body is 30 px tall and its head
  // flares 8 px beyond the body on each side. Accelerators point right with the tip at cx+60;
  // deaccelerators point left with the tip at cx.
  fun force(name: String, x0: Double, y0: Double, accelerator: Boolean) {
    val cx = x(x0)
    val cy = y(y0)
    val halfHeight = FORCE_HEIGHT / 2
    var shape: String
    if (accelerator) {
      val tipX = cx + FORCE_WIDTH
      shape = "M${num(cx)},${num(cy - halfHeight)}H${num(cx + FORCE_WIDTH - FORCE_HEAD)}V${num(cy - halfHeight - LABEL_OFFSET)}L${num(tipX)},${num(cy)}L${num(cx + FORCE_WIDTH - FORCE_HEAD)},${num(cy + halfHeight + LABEL_OFFSET)}V${num(cy + halfHeight)}H${num(cx)}Z"
    } else {
      val tipX = cx
      shape = "M${num(cx + FORCE_WIDTH)},${num(cy - halfHeight)}H${num(cx + FORCE_HEAD)}V${num(cy - halfHeight - LABEL_OFFSET)}L${num(tipX)},${num(cy)}L${num(cx + FORCE_HEAD)},${num(cy + halfHeight + LABEL_OFFSET)}V${num(cy + halfHeight)}H${num(cx + FORCE_WIDTH)}Z"
    }
    grow(cx, cy - halfHeight - LABEL_OFFSET, cx + FORCE_WIDTH, cy + halfHeight + LABEL_OFFSET)
    // The name is centred under the arrow, 12 px below the head's lower flare.
    val label = text(name, fontSmall + 1, 160.0, 1)
    forces += """<g class="pele-wardley-${if (accelerator) "accelerator" else "deaccelerator"}" data-id="${escText(name)}"><path d="$shape" fill="var(--_s)" stroke="$LINE"/>${centered(label, cx + FORCE_WIDTH / 2, cy + halfHeight + LABEL_OFFSET + 12, """ font-size="${jsStr(fontSmall + 1)}" font-weight="var(--_hw)"""")}</g>"""
  }
  for (accelerator in model.accelerators) force(accelerator.name, accelerator.x, accelerator.y, true)
  for (deaccelerator in model.deaccelerators) force(deaccelerator.name, deaccelerator.x, deaccelerator.y, false)

  // Title and canvas, around the ink envelope.
  val titleLabel = layoutLabel(model.title, false, measurer, fontSize, if (shrink) max(80.0, plotW) else 4000.0, 1)
  // No space is reserved for a title whose layout has zero height.
  val titleHeight = if (titleLabel.height > 0) titleLabel.height + LABEL_OFFSET * 1.5 else 0.0
  // The envelope is widened to fit the title centred over the plot.
  val envelopeLeft = min(minX.element, plotW / 2 - titleLabel.width / 2)
  val envelopeRight = max(maxX.element, plotW / 2 + titleLabel.width / 2)
  // The translation puts the envelope's left and top edges at the padding, below the title block.
  val offsetX = padding - envelopeLeft
  val offsetY = padding + titleHeight - minY.element
  // Sizes round up to whole pixels, e.g. an envelope from -30 to 810 with 8 px padding gives 856.
  val totalWidth = ceil(envelopeRight - envelopeLeft + 2 * padding)
  val totalHeight = ceil(maxY.element - minY.element + titleHeight + 2 * padding)
  val titleSvg = labelSvg(titleLabel, offsetX + plotW / 2, padding + titleLabel.height / 2, """ class="pele-title" font-weight="var(--_tw)"""")

  // Later fragments paint on top. The link and trend groups are emitted only when non-empty.
  val content = titleSvg +
    """<g transform="translate(${num(offsetX)},${num(offsetY)})">""" +
    """<g class="pele-wardley-frame" fill="none">$frame</g>""" +
    stageLabels + axisLabels + pipelines +
    (if (links != "") """<g class="pele-edges" fill="none">$links</g>""" else "") +
    (if (trends != "") """<g class="pele-wardley-trends" fill="none">$trends</g>""" else "") +
    nodes + annotations + freeNotes + forces + "</g>"
  return Rendered(svgDocument("wardley", totalWidth, totalHeight, fontSize, options, model, content), totalWidth, totalHeight, ArrayList())
}

/**
 * Writes a start-anchored multi-line text element. Only the first span of each line gets x and y;
 * later spans flow after it, and each line moves down one line height.
 */
private fun startLabel(label: Label, x: Double, y: Double, attrs: String): String {
  val style = sharedStyle(label)
  var spans = ""
  var cursor = y
  for (line in label.lines) {
    var first = true
    for (span in line) {
      // Icon spans are skipped, so start-anchored labels carry text only.
      if (span.icon != null) continue
      // Style bits shared by the whole label go on the text element, and each span states only the
      // bits it adds.
      val diff = spanStyle(span.style and style.inv())
      spans += """<tspan${if (first) """ x="${num(x)}" y="${num(cursor)}"""" else ""}$diff>${esc(span.text)}</tspan>"""
      first = false
    }
    cursor += label.lineHeight
  }
  // A label made only of icons, or empty, yields no element.
  return if (spans == "") "" else """<text${textStyle(attrs, style)} xml:space="preserve">$spans</text>"""
}

/**
 * Returns the distance from a node's centre to its outline along a unit direction (ux, uy).
 */
private fun reach(labels: HashMap<WardleyNode, Label>, fontLabel: Double, shrink: Boolean, plotW: Double, measurer: TextMeasurer, at: Placed, ux: Double, uy: Double): Double {
  val node = at.node
  if (node.className == "anchor") {
    val label = labels.getOrPut(node) { text(node.label, fontLabel, shrink, plotW, measurer, if (shrink) max(64.0, plotW / 2) else 4000.0, 1) }
    // Anchors are treated as an ellipse with semi-axes label width/2 + 5 and 0.8 of the font size.
    // A horizontal direction returns the first, and a vertical one the second.
    return 1 / jsHypot(ux / (label.width / 2 + 5), uy / (fontLabel * .8))
  }
  // Pipeline parents use half the square's diagonal, about 7.07.
  if (node.isPipelineParent == true) return SQUARE / sqrt(2.0)
  // Other nodes use the circle radius, 12 when a strategy ring surrounds it.
  return R + if (node.sourceStrategy.isNullOrEmpty()) 0.0 else 6.0
}

private fun occupy(chosen: HashMap<Placed, Int>, at: Placed, ux: Double, uy: Double) {
  // Only clearly diagonal directions mark a corner; links within a quarter of an axis leave the
  // mask unchanged.
  if (abs(ux) < .25 || abs(uy) < .25) return
  chosen[at] = chosen.getOrElse(at) { 0 } or
    // uy < 0 points up in SVG, so ux > 0 with uy < 0 is the up-right corner.
    when { ux > 0 && uy < 0 -> 1; ux > 0 -> 2; uy < 0 -> 4; else -> 8 }
}

/**
 * Top-level form of draw's local text for reach, which runs outside draw; it takes shrink and
 * plotW explicitly with the same default wrap widths.
 */
private fun text(
  raw: String,
  size: Double,
  shrink: Boolean,
  plotW: Double,
  measurer: TextMeasurer,
  maxWidth: Double = if (shrink) max(64.0, min(120.0, plotW / 2)) else 4000.0,
  style: Int = 0,
): Label = layoutLabel(raw, false, measurer, size, maxWidth, style)
