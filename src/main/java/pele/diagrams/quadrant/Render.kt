package pele.diagrams.quadrant

import kotlin.math.max
import kotlin.math.min
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.capWidth
import pele.js.jsParseInt
import pele.js.jsRound
import pele.js.jsStr
import pele.svg.classNames
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.resolveStyle
import pele.svg.seriesColor
import pele.svg.svgDocument
import pele.text.Label
import pele.text.TextMeasurer
import pele.text.defaultMeasurer
import pele.text.layoutLabel

/**
 * Width of the gap between the four tiles, in SVG units.
 */
private const val GAP = 4.0

private const val CAREFUL = 300

/** Named option of the config's `quadrantChart` block, if present. */
private fun setting(config: Map<String, Any?>, key: String): Any? =
  (config["quadrantChart"] as? Map<*, *>)?.get(key)

private fun length(config: Map<String, Any?>, key: String, fallback: Double, max: Double): Double =
  (setting(config, key) as? Double)?.takeIf { it >= 0 }?.let { it.coerceAtMost(max) } ?: fallback

private fun hex(color: String) = if (color.startsWith("#")) color else "#$color"

/** Renders a quadrant-chart model as an SVG document. */
fun renderQuadrant(model: QuadrantModel, config: Map<String, Any?>, options: RenderOptions): Rendered {
  val fontSize = options.fontSize ?: 16.0
  val axisFont = jsRound(fontSize * 0.875)
  val pointFont = jsRound(fontSize * 0.75)
  val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
  val baseWidth = jsRound(max(100.0, length(config, "chartWidth", 500.0, 4000.0)))
  val width = jsRound(capWidth(options, baseWidth, 280.0))
  // Height scales with the width cap to keep the aspect ratio: 500 by 500 capped to 300 wide gives
  // 300 high.
  val height = jsRound(max(100.0, length(config, "chartHeight", 500.0, 4000.0)) * width / baseWidth)
  val padding = length(config, "quadrantPadding", options.padding ?: 8.0, 200.0)
  val xLabelPadding = length(config, "xAxisLabelPadding", 5.0, 200.0)
  val yLabelPadding = length(config, "yAxisLabelPadding", 5.0, 200.0)
  val hasPoints = model.points.isNotEmpty()
  fun label(
    text: QuadrantText?,
    size: Double,
    maxSize: Double,
  ) = layoutLabel(
    text?.text,
    text?.type == "markdown",
    measurer,
    size,
    max(maxSize, 40.0),
  )
  // The title spans the padded width; its padded line counts toward the plot height.
  val title = layoutLabel(model.title, false, measurer, fontSize, max(width - 2 * padding, 40.0), 1)
  val titlePadding = length(config, "titlePadding", 10.0, 200.0)
  val titleHeight = if (title.height > 0) title.height + titlePadding else 0.0
  val showX = !model.xAxisLeft?.text.isNullOrEmpty() || !model.xAxisRight?.text.isNullOrEmpty()
  val showY = !model.yAxisBottom?.text.isNullOrEmpty() || !model.yAxisTop?.text.isNullOrEmpty()
  // X labels go beneath the grid when points are drawn or `xAxisPosition` says so,
  // Y labels sit left of it unless `yAxisPosition` is `right`.
  val xBelow = hasPoints || setting(config, "xAxisPosition") == "bottom"
  val yRight = setting(config, "yAxisPosition") == "right"
  val innerWidth = width - 2.0 * padding
  // A lone left label may use the whole padded width; with a right label each gets half less 16.
  val leftLabel = label(model.xAxisLeft, axisFont, if (model.xAxisRight != null) innerWidth / 2 - 16 else innerWidth)
  val rightLabel = label(model.xAxisRight, axisFont, innerWidth / 2 - 16)
  val axisHeight = max(leftLabel.height, rightLabel.height)
  val xAxisHeight = if (showX) axisHeight + xLabelPadding else 0.0
  val wrap = height - 2.0 * padding - titleHeight - xAxisHeight
  // Y labels are laid out before rotation, so their wrap limit comes from the plot height and
  // their height becomes the column width.
  val bottomLabel = label(model.yAxisBottom, axisFont, if (model.yAxisTop != null) wrap / 2 - 16 else wrap)
  val topLabel = label(model.yAxisTop, axisFont, wrap / 2 - 16)
  val yLabelWidth = max(bottomLabel.height, topLabel.height)
  val axisWidth = if (showY) yLabelWidth + yLabelPadding else 0.0
  val left = padding + if (yRight) 0.0 else axisWidth
  val top = padding + titleHeight + if (xBelow) 0.0 else xAxisHeight
  val w = max(0.0, innerWidth - axisWidth)
  val h = max(0.0, wrap)
  // The tiles leave a GAP-wide cross between them; halves clamp at zero when the plot is smaller
  // than the gap.
  val halfW = max(0.0, (w - GAP) / 2)
  val halfH = max(0.0, (h - GAP) / 2)
  // Occupied boxes flattened as x0,y0,x1,y1; the first two are the gaps between
  // the tiles, so the label placement below can test clearances against them.
  val fixed =
    arrayListOf(
      left + halfW,
      top,
      left + w - halfW,
      top + h,
      left,
      top + halfH,
      left + w,
      top + h - halfH,
    )
  fun clear(
    from: Int,
    a: Double,
    b: Double,
    c: Double,
    d: Double,
  ): Boolean {
    var k = from
    while (k < fixed.size) {
      // A box with no area, such as a gap collapsed by a tiny grid or an empty tile label, blocks
      // nothing and is skipped.
      if (fixed[k] >= fixed[k + 2] || fixed[k + 1] >= fixed[k + 3]) {
        k += 4
        continue
      }
      if (a < fixed[k + 2] && c > fixed[k] && b < fixed[k + 3] && d > fixed[k + 1]) return false
      k += 4
    }
    return true
  }
  val quadrantTop = length(config, "quadrantTextTopPadding", 5.0, 200.0)
  val quadrants =
    buildString {
      for (i in 0 until 4) {
        val qx = if (i == 0 || i == 3) left + w - halfW else left // quadrants 1 & 4 on the right
        val qy = if (i < 2) top else top + h - halfH // quadrants 1 & 2 on top
        val text = label(model.quadrants[i], fontSize, halfW - 16)
        val cx = qx + halfW / 2
        // A plotted chart lets the text grow downward; an empty one centers it.
        val cy = if (hasPoints) qy + quadrantTop + text.height / 2 else qy + halfH / 2
        // Reserve the text's box so point labels avoid it.
        fixed.add(cx - text.width / 2)
        fixed.add(cy - text.height / 2)
        fixed.add(cx + text.width / 2)
        fixed.add(cy + text.height / 2)
        append("<g class=\"pele-quadrant\" data-id=\"").append(i + 1).append("\"><rect")
        append(" x=\"").append(num(qx)).append("\" y=\"").append(num(qy))
        append("\" width=\"").append(num(halfW)).append("\" height=\"")
          .append(num(halfH))
        append("\" style=\"rx:var(--_r)\"/>")
        append(labelSvg(text, cx, cy, " class=\"pele-label\" fill=\"var(--_fg)\" stroke=\"none\""))
        append("</g>")
      }
    }
  val axes =
    buildString {
      if (showX) {
        val y = if (xBelow) top + h + xLabelPadding + axisHeight / 2 else top - xLabelPadding - axisHeight / 2
        // With no right label, the left label is aligned to the left edge instead of being
        // centered on the left half.
        append(labelSvg(leftLabel, if (rightLabel.height > 0) left + w / 4 else left + leftLabel.width / 2, y, ""))
        append(labelSvg(rightLabel, left + w * 3 / 4, y, ""))
      }
      if (showY) {
        val col = if (yRight) left + w + yLabelPadding + yLabelWidth / 2 else left - yLabelPadding - yLabelWidth / 2
        fun rotated(
          text: Label,
          cy: Double,
        ) {
          if (text.height > 0) {
            append("<g transform=\"translate(").append(num(col)).append(',').append(num(cy))
            append(") rotate(-90)\">").append(labelSvg(text, 0.0, 0.0, "")).append("</g>")
          }
        }
        // A lone bottom label is aligned to the bottom edge; its width runs vertically after the
        // -90 degree rotation.
        rotated(bottomLabel, if (topLabel.height > 0) top + h * 3 / 4 else top + h - bottomLabel.width / 2)
        rotated(topLabel, top + h / 4)
      }
    }
  val pointRadius = length(config, "pointRadius", 5.0, 200.0)
  val textPadding = length(config, "pointTextPadding", 5.0, 200.0)
  val defaultPoint = seriesColor(0)
  // Project every drawable point first: the circles are emitted last (above the
  // grid), but their label placement needs them and every other label's footprint
  // all at once, so the search runs in between.
  val dots = ArrayList<Dot>()
  val circles = ArrayList<String>()
  for (point in model.points) {
    // Points outside the unit square are dropped, so they get neither a circle nor a label.
    if (point.x < 0 || point.x > 1 || point.y < 0 || point.y > 1) continue
    val style = model.classes[point.className]
    val r = min(point.radius ?: style?.radius ?: pointRadius, 2000.0)
    val fill = point.color ?: style?.color
    val stroke = point.strokeColor ?: style?.strokeColor
    val strokeWidth = point.strokeWidth ?: style?.strokeWidth
    val styles = ArrayList<String>()
    if (!fill.isNullOrEmpty()) styles.add("fill:" + hex(fill))
    if (!strokeWidth.isNullOrEmpty()) {
      if (!stroke.isNullOrEmpty()) styles.add("stroke:" + hex(stroke))
      styles.add("stroke-width:$strokeWidth")
    }
    val rendered = resolveStyle(styles)
    val cx = left + point.x * w
    val cy = top + (1 - point.y) * h
    // The stroke widens the circle outward, and the label dodges the outside edge.
    val inset = if (strokeWidth.isNullOrEmpty()) 0.0 else min(jsParseInt(strokeWidth), 400.0) / 2
    dots.add(Dot(cx, cy, r + inset, label(point.text, pointFont, 200.0)))
    // A stroke width with no stroke color falls back to the first series color so the stroke still
    // shows.
    val color = if (!strokeWidth.isNullOrEmpty() && stroke.isNullOrEmpty()) " stroke=\"$defaultPoint\"" else ""
    circles.add(
      "<circle class=\"pele-point${classNames(point.className)}\" data-id=\"${escText(point.text.text)}\" " +
        "cx=\"${num(cx)}\" cy=\"${num(cy)}\" r=\"${num(r)}\"$color${rendered.shape}/>",
    )
  }
  // Cap the search where a chart is too crowded for any label to find a clean
  // spot anyway; the first candidate is what such a chart keeps.
  val examine = dots.size <= CAREFUL
  if (examine) {
    for (dot in dots) fixed.addAll(
      listOf(dot.cx - dot.reach, dot.cy - dot.reach, dot.cx + dot.reach, dot.cy + dot.reach),
    )
  }
  // Pick one spot per label, greedily in document order: below, above, right and
  // left of the point, then beneath the text of the tile it sits in. The first pass
  // wants clearance from every box, the second ignores the gaps between tiles; a
  // label that finds no free spot keeps the first one inside the plot. Spots below
  // and above pull inside the plot when the label is narrower than it.
  val labels =
    buildString {
      for (dot in dots) {
        val px = dot.cx
        val py = dot.cy
        val reach = dot.reach
        val text = dot.text
        val halfTextWidth = text.width / 2
        // The vertical half-extent takes 0.6 of the font size for one line plus half the extra
        // height of any wrapped lines.
        val halfTextHeight = text.size * 0.6 + (text.height - text.lineHeight) / 2
        val gap = reach + textPadding
        // The fifth spot keeps this much margin from the plot edges when clamped, bounded by the
        // free width beside the label in a tile; with halfW 100 and width 60 that is at most 20.
        val wide = min(gap, max(0.0, (halfW - text.width) / 2))
        // Quadrant index 0 is top right, 1 top left, 2 bottom left, 3 bottom right, matching the
        // tile order in the loop above.
        val q = if (px < left + w / 2) (if (py < top + h / 2) 1 else 2) else if (py < top + h / 2) 0 else 3
        // Tile text boxes follow the eight gap values in quadrant order, so quadrant q's box
        // starts at 8 + 4q; it is read before any dot boxes are added.
        val areaAt = 8 + q * 4
        val below = max(py + gap, fixed[areaAt + 3] + textPadding) + halfTextHeight // under the tile's text
        val spots =
          doubleArrayOf(
            px, py + gap + halfTextHeight, // below
            px, py - gap - halfTextHeight, // above
            px + gap + halfTextWidth, py, // right
            px - gap - halfTextWidth, py, // left
            px, below, // beneath the tile's text
          )
        var x = px
        var y = spots[1]
        var chosen = false
        for (j in 0 until 20 step 2) {
          // Indices 0-8 run twice: j below 10 is the strict pass, j from 10 on repeats the same
          // five spots with the looser test.
          val pick = j % 10
          val margin = if (pick == 8) wide else 0.0
          val tx =
            if (pick >= 4 && pick != 8 || !(text.width < w)) {
              spots[pick]
            } else {
              min(max(spots[pick], left + halfTextWidth + margin), left + w - halfTextWidth - margin)
            }
          val ty = spots[pick + 1]
          if (tx - halfTextWidth < left || tx + halfTextWidth > left + w ||
            ty - halfTextHeight < top || ty + halfTextHeight > top + h
          ) {
            continue
          }
          val free =
            !examine ||
              clear(if (j < 10) 0 else 8, tx - halfTextWidth, ty - halfTextHeight, tx + halfTextWidth, ty + halfTextHeight)
          // The first spot inside the plot is kept as a fallback even if crowded; only a clear
          // spot can replace it, and a clear spot ends the search.
          if (!chosen || free) {
            x = tx
            y = ty
            chosen = true
          }
          if (free) break
        }
        // Each placed label is reserved so later labels avoid it.
        if (examine) fixed.addAll(listOf(x - halfTextWidth, y - halfTextHeight, x + halfTextWidth, y + halfTextHeight))
        append(labelSvg(text, x, y, " class=\"pele-label\""))
      }
    }
  val body =
    labelSvg(title, width / 2, titlePadding / 2 + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
      "<g class=\"pele-quadrants\" fill=\"var(--_s)\" stroke=\"var(--_b)\">$quadrants</g>" +
      (if (axes.isNotEmpty()) "<g class=\"pele-axis-labels\" font-size=\"${axisFont.jsStr()}\" fill=\"var(--_m)\">$axes</g>" else "") +
      (if (dots.isNotEmpty()) {
        "<g class=\"pele-points\" fill=\"$defaultPoint\">${circles.asReversed().joinToString("")}</g>" +
          "<g class=\"pele-point-labels\" font-size=\"${pointFont.jsStr()}\">$labels</g>"
      } else {
        ""
      })
  return Rendered(svgDocument("quadrantChart", width, height, fontSize, options, model, body), width, height, mutableListOf())
}
