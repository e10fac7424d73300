/*
 * Renders a C4 diagram database to an SVG document. renderC4 calls draw once, or in tight mode
 * repeatedly with wider row gaps, and keeps the result with the fewest squeezed rows as reported
 * by Lanes. draw lays out boxes with layoutC4 and resolves each relationship's endpoint boxes. It
 * then routes edges and places boundary titles and edge labels against a growing flat list of
 * obstacle rectangles. Finally it emits clusters, casings, edges, nodes and labels in that
 * stacking order, with a bounding box grown by edges and labels setting the canvas size and
 * offset.
 */
package pele.diagrams.c4

import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import pele.LinkInfo
import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.leftLabelSvg
import pele.diagrams.common.tighten
import pele.diagrams.common.titleRoom
import pele.js.JsRegExp
import pele.js.jsReplace
import pele.js.jsRound
import pele.js.jsStr
import pele.svg.EdgePath
import pele.svg.Fill
import pele.svg.ResolvedStyle
import pele.svg.casingsSvg
import pele.svg.drawShape
import pele.svg.edgeCasing
import pele.svg.esc
import pele.svg.escText
import pele.svg.inkFill
import pele.svg.labelSvg
import pele.svg.marker
import pele.svg.markerTrim
import pele.svg.num
import pele.svg.overFills
import pele.svg.paints
import pele.svg.resolveStyle
import pele.svg.rounded
import pele.svg.svgDocument
import pele.text.defaultMeasurer
import pele.text.layoutLabel
import pele.util.linked
import pele.util.sanitizeUrl

/** Offset (px) between the two lanes of a relationship drawn in both directions. */
private const val PAIR_SHIFT = 7.0

/** Row gap (px) of the first tight draw. */
private const val NARROW_GAP = 36.0

/** Step (px) by which the row gap widens on each retry. */
private const val WIDEN = 24.0

/** Per-axis bound (px) on a user label offset. */
private const val MAX_OFFSET = 2000.0

/** Inset (px) of reserved label space around shapes and arrow tips. */
private const val EDGE = 8.0

/** Fractions along an edge where a label centre is tried, in order. */
private val SLIDE = listOf(0.5, 0.4, 0.6, 0.3, 0.7, 0.2, 0.8)

/** Upper bound on the work estimate for which obstacle-aware placement runs. */
private const val CARE_BUDGET = 2e6

/**
 * In link, matches of this pattern are replaced with `#` before RE_PILCROW matches become `;`, and
 * neither runs unless the href contains the RE_PILCROW sequence.
 */
private val RE_FLIGHT = JsRegExp("\ufb02\u00b0\u00b0?", "g")

private val RE_PILCROW = JsRegExp("\u00b6\u00df", "g")

/**
 * Adds a declaration only for each non-empty colour, so with all three missing resolveStyle gets
 * an empty list; callers read its shape, line, text and stroke parts.
 */
private fun userStyle(
  bgColor: String? = null,
  borderColor: String? = null,
  fontColor: String? = null,
): ResolvedStyle = listOfNotNull(
  if (!bgColor.isNullOrEmpty()) "fill:$bgColor" else null,
  if (!borderColor.isNullOrEmpty()) "stroke:$borderColor" else null,
  if (!fontColor.isNullOrEmpty()) "color:$fontColor" else null,
).let { resolveStyle(it) }

/** Wraps [body] in a link to [href] when one is given, restoring encoded `#` and `;` first. */
private fun link(
  body: String,
  href: String?,
  id: String,
  into: MutableList<LinkInfo>,
  options: RenderOptions,
): String =
  if (href.isNullOrEmpty()) body
  else linked(
    body,
    sanitizeUrl(if ("\u00b6\u00df" in href) jsReplace(jsReplace(href, RE_FLIGHT, "#"), RE_PILCROW, ";") else href),
    id,
    into,
    options,
  )

/**
 * Without tight mode a single draw at the default gap is returned and its squeezed count is
 * ignored.
 */
fun renderC4(db: C4Db, _config: Map<String, Any?>, options: RenderOptions): Rendered = tighten(options) { tight ->
  if (!tight) return@tighten draw(db, _config, options, false).first
  val first = draw(db, _config, options, true, NARROW_GAP)
  var best = first.first
  var squeezed = first.second
  // Widen the row gap while rows stay squeezed, keeping the draw with the fewest squeezed rows.
  var gap = NARROW_GAP + WIDEN
  // With NARROW_GAP 36 and WIDEN 24 the retries use gaps 60, 84 and 108, so there are at most
  // three extra draws; a wider draw replaces the kept one only with strictly fewer squeezed rows,
  // so ties keep the narrower draw.
  while (squeezed > 0 && gap <= NARROW_GAP + 3 * WIDEN) {
    val (wider, left) = draw(db, _config, options, true, gap)
    if (left < squeezed) {
      best = wider
      squeezed = left
    }
    gap += WIDEN
  }
  best
}

private fun draw(
  db: C4Db,
  _config: Map<String, Any?>,
  options: RenderOptions,
  tight: Boolean,
  gap: Double = NARROW_GAP,
): Pair<Rendered, Int> {
  val fontSize = options.fontSize ?: 16.0
  // With the default 16 px font this gives 13.
  val textSize = jsRound(fontSize * 0.8125) // technology / description / boundary type
  val measure = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
  val edge = options.padding ?: 8.0
  val popups = ArrayList<LinkInfo>()
  // Tight mode wraps labels to the maximum width less padding on both sides, never below 80; for
  // example the default 320 with padding 8 gives 304, while null leaves text unwrapped.
  val wrap = if (tight) max(80.0, (options.maxWidth ?: 320.0) - 2 * edge) else null
  val laid = layoutC4(db, measure, fontSize, textSize, wrap, gap)
  val order = laid.order
  val boxes = laid.boxes
  // The first container is treated as the outer one, and the bounds start as its rectangle at the
  // origin; indexing it needs at least one container.
  val outer = order[0]
  var left = 0.0
  var top = 0.0
  var right = outer.w
  var bottom = outer.h
  // Bounds may go negative on the left or top; jogX and jogY later shift the drawing back into
  // view.
  fun grow(x0: Double, y0: Double, x1: Double, y1: Double) {
    left = min(left, x0)
    top = min(top, y0)
    right = max(right, x1)
    bottom = max(bottom, y1)
  }

  // Endpoints of each relationship, two per rel, and which boxes link to which,
  // so a relationship with a reverse partner gets its own lane.
  val endpoints = ArrayList<Box>()
  // Keyed by identity, so boxes that compare equal are still kept apart.
  val adjacency = IdentityHashMap<Box, MutableSet<Box>>()
  for (rel in db.rels) {
    // A rel with fromAttr (or toAttr) set gets no box on that end, so it ends up in the error
    // branch just like an unknown alias.
    val sourceBox = if (rel.fromAttr != null) null else db.getC4Shape(rel.from)
    val targetBox = if (rel.toAttr != null) null else db.getC4Shape(rel.to)
    val sb = if (sourceBox != null) boxes[sourceBox] else null
    val tb = if (targetBox != null) boxes[targetBox] else null
    if (sb != null && tb != null) {
      // Endpoints are stored in pairs, source at index 2e and target at 2e+1, and read back by
      // that index when routing.
      endpoints.add(sb)
      endpoints.add(tb)
      adjacency.getOrPut(sb) { mutableSetOf() }.add(tb)
    } else {
      // The first unresolved rel aborts the whole render.
      throw PeleError(
        "C4 rel \"${rel.from}\" -> \"${rel.to}\" references an unknown shape or boundary",
        PeleErrorCode.SEMANTIC,
        PeleErrorInfo("c4"),
      )
    }
  }

  val allNodes = mutableListOf<Node>()
  val obstacleList = mutableListOf<Double>() // flat x0, y0, x1, y1 rectangles that labels avoid
  for (container in order) {
    for (node in container.nodes) {
      allNodes.add(node)
      // Insetting by EDGE lets labels overlap an 8 px margin of each node; a node narrower or
      // shorter than 16 px yields an inverted rectangle that covered counts as zero area.
      obstacleList.addAll(
        listOf(
          node.x + EDGE,
          node.y + EDGE,
          node.x + node.w - EDGE,
          node.y + node.h - EDGE,
        ),
      )
    }
  }

  // Obstacle-aware routing and label placement only run while the work stays within budget.
  val careful = db.rels.size * (allNodes.size + order.size + 3.0 * db.rels.size) <= CARE_BUDGET

  var casings = ""
  var marks = ""
  // Passed to route only for ends that carry an arrow, so the path stops short of the marker tip.
  val trim = markerTrim("arrow_point")
  // Coloured boundary backgrounds that edges may pass over.
  val support = ArrayList<Fill>()
  // The outer container is skipped and only boundaries whose fill actually paints become fills
  // that edges are checked against.
  for (container in order) {
    if (container !== outer) {
      val face = userStyle(container.boundary.bgColor).shape
      if (paints(face)) {
        support.add(Fill(doubleArrayOf(container.x, container.y, container.x + container.w, container.y + container.h), face))
      }
    }
  }
  // Every inner boundary is framed before any edge is routed; the lanes' squeezed count is what
  // draw returns for renderC4 to compare.
  val lanes = Lanes()
  for (container in order) {
    if (container !== outer) lanes.frame(container)
  }
  val routed = db.rels.mapIndexed { e, rel ->
    val sb = endpoints[e * 2]
    val tb = endpoints[e * 2 + 1]
    val s = userStyle(borderColor = rel.lineColor)
    // birel gets arrows at both ends, rel_b only at the start, and every other type only at the
    // end.
    val startArrow = rel.type == "birel" || rel.type == "rel_b"
    val endArrow = rel.type != "rel_b"
    // A self-loop never counts as reversed; when both directions exist, each of the two rels is
    // routed with the PAIR_SHIFT lane offset.
    val reverse = sb !== tb && adjacency[tb]?.contains(sb) == true

    // Without careful mode route gets no nodes to avoid; for example 1000 rels over 500 nodes
    // gives 1000 × (500 + containers + 3000), above CARE_BUDGET.
    val r = route(
      sb,
      tb,
      if (reverse) PAIR_SHIFT else 0.0,
      if (careful) allNodes else null,
      lanes,
      if (startArrow) trim else 0.0,
      if (endArrow) trim else 0.0,
    )
    // Only the span from (x0, y0) to (x1, y1) grows the bounds, the same span that edge labels are
    // later slid along.
    grow(min(r.x0, r.x1), min(r.y0, r.y1), max(r.x0, r.x1), max(r.y0, r.y1))
    // Arrow tips are kept free of labels.
    if (startArrow && careful) {
      // Each drawn tip reserves a 16 × 16 square centred on it.
      obstacleList.addAll(listOf(r.sx - EDGE, r.sy - EDGE, r.sx + EDGE, r.sy + EDGE))
    }
    if (endArrow && careful) {
      obstacleList.addAll(listOf(r.ex - EDGE, r.ey - EDGE, r.ex + EDGE, r.ey + EDGE))
    }
    // A non-empty result is used as the stroke colour and set on the group; only an exact empty
    // string adds a casing, so null yields neither.
    val over = overFills(r.d, doubleArrayOf(r.sx, r.sy, r.ex, r.ey), support, s.line)
    val color = if (!over.isNullOrEmpty()) over else if (!s.stroke.isNullOrEmpty()) esc(s.stroke) else "var(--_l)"
    if (over == "") {
      casings += edgeCasing(
        EdgePath(r.d, null, r.sx, r.sy, r.sdx, r.sdy, r.ex, r.ey, r.edx, r.edy),
        if (startArrow) "arrow_point" else "none",
        if (endArrow) "arrow_point" else "none",
        s.line,
      )
    }
    // The data id is built from the rel's endpoints, so repeated rels between the same pair share
    // an id.
    marks += "<g class=\"pele-edge\" data-id=\"" + escText("${rel.from}-${rel.to}") + "\"" +
      (if (!over.isNullOrEmpty()) " stroke=\"$over\"" else "") +
      s.line + "><path d=\"" + r.d + "\"/>" +
      (if (startArrow) marker("arrow_point", r.sx, r.sy, r.sdx, r.sdy, color) else "") +
      (if (endArrow) marker("arrow_point", r.ex, r.ey, r.edx, r.edy, color) else "") + "</g>"
    // Returning the route keeps routed[i] aligned with db.rels[i] for label placement.
    r
  }
  // Each boundary title takes the candidate position crossed by the fewest edges.
  for (container in order) {
    // Outside careful mode, or for a boundary without a title, headX keeps its layout value and no
    // title obstacle is added.
    if (!careful || container.headW == 0.0) continue
    // Counts routed polylines crossing the title area, padded 4 px sideways, from HEAD_TOP down to
    // 20 px above the head's bottom.
    fun crossings(x: Double) = routed.count {
      crosses(it.points, container.x + x - 4, container.y + HEAD_TOP, container.x + x + container.headW + 4, container.y + container.head - 20.0)
    }

    // Candidates are tried left, centred, then right-aligned with a 16 px margin; later ones run
    // only while crossings remain and win only on a strict improvement, e.g. width 300 and title
    // 100 give 100 and 184.
    var best = HEAD_LEFT
    var least = crossings(HEAD_LEFT)
    if (least != 0) {
      val inner = (container.w - container.headW) / 2
      val slid = crossings(inner)
      if (slid < least) {
        least = slid
        best = inner
      }
    }
    if (least != 0) {
      val flush = container.w - 16.0 - container.headW
      val slid = crossings(flush)
      if (slid < least) {
        least = slid
        best = flush
      }
    }
    container.headX = best
    // The chosen title area becomes an obstacle so edge labels placed next avoid it.
    obstacleList.addAll(listOf(container.x + container.headX - 4, container.y + HEAD_TOP, container.x + container.headX + container.headW + 4, container.y + container.head - 20.0))
  }
  // Edge labels, each on a canvas-coloured rect, slid along their edge to the least covered spot.
  var edgeLabels = ""
  db.rels.forEachIndexed { index, info ->
    val current = routed[index]
    val id = "${info.from}-${info.to}"
    val relStyle = userStyle(fontColor = info.textColor)
    // Dynamic diagrams number labels by rel order, so the third rel is prefixed "3: ".
    val prefix = if (db.c4Type == "C4Dynamic") "${index + 1}: " else ""
    val text = layoutLabel(prefix + info.label, false, measure, textSize, current.room)
    val tech = info.techn
    val techn = layoutLabel(
      if (tech.isNullOrEmpty()) null else "[$tech]",
      false,
      measure,
      textSize,
      current.room,
      2,
    )
    // The 8 px adds 4 px of backing on each side of the wider line.
    val width = max(text.width, techn.width) + 8.0
    val height = text.height + techn.height
    // A rel with neither label nor technology adds no label, obstacle or bounds growth.
    if (height == 0.0) return@forEachIndexed
    // Distance from the line that keeps the label clear of it.
    val reach = abs(current.nx) * (width / 2) + abs(current.ny) * (height / 2) + 2
    // A non-zero, non-NaN lean caps the distance at reach minus 14, floored at 0; lean 20 with
    // reach 40 gives 20, while lean 5 with reach 12 gives 0.
    val along = if (current.lean != 0.0 && !current.lean.isNaN()) max(0.0, min(current.lean, reach - 14)) else reach
    // User offsets are ignored in tight mode and clamped otherwise.
    var px = current.nx * along + (if (tight) 0.0 else offset(info.offsetX))
    var py = current.ny * along + (if (tight) 0.0 else offset(info.offsetY))
    var at = 0.5
    if (careful) {
      // Try the user offset first, then the plain side offset.
      var best = Double.POSITIVE_INFINITY
      // Only a non-zero user offset adds the second pass with the plain side offset.
      val moved = px != current.nx * along || py != current.ny * along
      var pass = 0
      // The search stops once a spot with no overlap is found; since only a strictly smaller
      // overlap wins, ties favour the user offset and fractions nearer the middle.
      while (pass < (if (moved) 2 else 1) && best > 0.0) {
        val sx = if (pass != 0) current.nx * along else px
        val sy = if (pass != 0) current.ny * along else py
        for (slide in SLIDE) {
          val tx = current.x0 + (current.x1 - current.x0) * slide + sx
          val ty = current.y0 + (current.y1 - current.y0) * slide + sy
          val crowd = covered(obstacleList, tx - width / 2, ty - height / 2, tx + width / 2, ty + height / 2)
          if (crowd < best) {
            best = crowd
            at = slide
            px = sx
            py = sy
          }
          if (crowd == 0.0) break
        }
        pass++
      }
    }
    val lx = current.x0 + (current.x1 - current.x0) * at + px
    // ly is the label's top edge: the slid point less half the height.
    val ly = current.y0 + (current.y1 - current.y0) * at + py - height / 2
    // Each placed label reserves its own area, so labels of earlier rels take precedence over
    // later ones.
    if (careful) obstacleList.addAll(listOf(lx - width / 2, ly, lx + width / 2, ly + height))
    grow(lx - width / 2, ly, lx + width / 2, ly + height)
    val title = if (!info.descr.isNullOrEmpty()) "<title>" + escText(info.descr!!) + "</title>" else ""
    edgeLabels += "<g class=\"pele-edge-label\" data-id=\"" + escText(id) + "\">" + title + "<rect x=\"" +
      num(lx - width / 2) + "\" y=\"" + num(ly) + "\" width=\"" + num(width) + "\" height=\"" + num(height) +
      "\" rx=\"3\" fill=\"var(--_bg)\"/>" +
      link(
        labelSvg(text, lx, ly + text.height / 2, relStyle.text) +
          labelSvg(techn, lx, ly + text.height + techn.height / 2, " class=\"pele-c4-techn\" fill=\"var(--_m)\"" + relStyle.text),
        info.link,
        id,
        popups,
        options,
      ) + "</g>"
  }
  var clusters = ""
  var nodes = ""
  for (container in order) {
    if (container !== outer) {
      val info = container.boundary
      val boundaryStyle = userStyle(info.bgColor, info.borderColor, info.fontColor)
      val x = container.x + container.headX
      var y = container.y + HEAD_TOP
      val colour = inkFill(boundaryStyle) + boundaryStyle.text
      val greyed = inkFill(boundaryStyle, "var(--_m)") + boundaryStyle.text
      // Name, type and description lines stack down from HEAD_TOP at headX; the name is bold, and
      // the other two are greyed at the smaller size.
      var label = leftLabelSvg(container.labels[0], x, y, " class=\"pele-cluster-label\" font-weight=\"var(--_hw)\"" + colour)
      y += container.labels[0].height
      label += leftLabelSvg(container.labels[1], x, y, " class=\"pele-c4-type\" font-size=\"" + textSize.jsStr() + "\"" + greyed)
      y += container.labels[1].height
      label += leftLabelSvg(container.labels[2], x, y, " class=\"pele-c4-descr\" font-size=\"" + textSize.jsStr() + "\"" + greyed)
      // A boundary with a node type is drawn solid, other boundaries dashed.
      val boundaryClass = if (!info.nodeType.isNullOrEmpty()) "node" else "boundary"
      clusters += "<g class=\"pele-cluster pele-c4-" + boundaryClass + "\" data-id=\"" + escText(info.alias) +
        "\"><rect x=\"" + num(container.x) + "\" y=\"" + num(container.y) + "\" width=\"" + num(container.w) +
        "\" height=\"" + num(container.h) + "\" fill=\"none\" stroke=\"var(--_b)\"" +
        (if (!info.nodeType.isNullOrEmpty()) "" else " stroke-dasharray=\"6 4\"") + rounded(boundaryStyle.shape) + "/>" +
        link(label, info.link, info.alias, popups, options) + "</g>"
    }
    // Nodes of the outer container are drawn too, only its frame is skipped.
    for (node in container.nodes) {
      val current = node.shape
      val external = current.kind.startsWith("external")
      val nodeStyle = userStyle(current.bgColor, current.borderColor, current.fontColor)
      val stroke = " stroke=\"var(--_b)\"" + (if (external) " stroke-dasharray=\"4 3\"" else "")
      val w = node.w
      val h = node.h
      val form = node.form
      val words = node.labels
      // Text shifts off the glyph: left of a queue's cap, below a person's head or a cylinder's top.
      val spread = if (form == "h-cyl") -queueRx(h) / 2 else 0.0
      val manOffset = if (form == "person") 13.0 else if (form == "cyl") cylRy(w) / 2 else 0.0
      val colour = inkFill(nodeStyle) + nodeStyle.text
      val greyed = inkFill(nodeStyle, "var(--_m)") + nodeStyle.text
      // The group is translated to the node centre, so text starts half its total height above
      // that centre plus the glyph offset; a 4 px gap precedes the description.
      var y = manOffset - node.textH / 2
      var body = labelSvg(words[0], spread, y + words[0].height / 2, " class=\"pele-c4-type\" font-size=\"" + (textSize - 1).jsStr() + "\"" + greyed)
      y += words[0].height
      body += labelSvg(words[1], spread, y + words[1].height / 2, " class=\"pele-label\" font-weight=\"var(--_hw)\"" + colour)
      y += words[1].height
      body += labelSvg(words[2], spread, y + words[2].height / 2, " class=\"pele-c4-techn\" font-size=\"" + textSize.jsStr() + "\"" + greyed)
      y += words[2].height + 4
      body += labelSvg(words[3], spread, y + words[3].height / 2, " class=\"pele-c4-descr\" font-size=\"" + textSize.jsStr() + "\"" + colour)
      nodes += "<g class=\"pele-node pele-shape-" + form + " pele-c4-" + current.kind +
        (if (external) " pele-c4-external" else "") + "\" data-id=\"" + escText(current.alias) +
        "\" transform=\"translate(" + num(node.x + w / 2) + "," + num(node.y + h / 2) + ")\">" +
        link(
          drawShape(
            form,
            w,
            h,
            " fill=\"var(" + (if (external) "--_bg" else "--_s") + ")\"" + stroke + nodeStyle.shape,
            stroke + nodeStyle.line,
          ) + body,
          current.link,
          current.alias,
          popups,
          options,
        ) + "</g>"
    }
  }
  val wordmark = layoutLabel(
    db.title,
    false,
    measure,
    fontSize,
    if (tight) titleRoom(options) else 4000.0,
    1,
  )
  // A 12 px gap follows a non-empty title; an empty title reserves nothing.
  val titleH = if (wordmark.height > 0.0) wordmark.height + 12 else 0.0
  // The canvas covers every box and drawn edge; the title is centred above it.
  val widest = max(right - left, wordmark.width)
  val width = ceil(widest + 2 * edge)
  val height = ceil(bottom - top + titleH + 2 * edge)
  // Moves the left bound to the padding and centres the diagram under a wider title; bounds -20 to
  // 300 with a 400 px title give 8 + 20 + 40 = 68.
  val jogX = edge - left + (widest - (right - left)) / 2
  val jogY = edge + titleH - top

  // Later groups paint on top, so the order clusters, casings, edges, nodes, labels keeps labels
  // above everything else.
  val svg = svgDocument(
    "c4",
    width,
    height,
    fontSize,
    options,
    db,
    labelSvg(wordmark, width / 2, edge + wordmark.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
      "<g transform=\"translate(" + num(jogX) + "," + num(jogY) + ")\">" +
      (if (clusters != "") "<g class=\"pele-clusters\">$clusters</g>" else "") +
      casingsSvg(casings) +
      (if (marks != "") "<g class=\"pele-edges\" fill=\"none\" stroke=\"var(--_l)\" stroke-linecap=\"round\">$marks</g>" else "") +
      (if (nodes != "") "<g class=\"pele-nodes\">$nodes</g>" else "") +
      (if (edgeLabels != "") "<g class=\"pele-edge-labels\" font-size=\"" + textSize.jsStr() + "\">" + edgeLabels + "</g>" else "") +
      "</g>",
  )
  // The squeezed count is what renderC4 compares between retries.
  return Pair(Rendered(svg, width, height, popups), lanes.squeezed)
}

/** Total area of the reserved rectangles in [taken] that overlap the given rectangle. */
private fun covered(taken: MutableList<Double>, x0: Double, y0: Double, x1: Double, y1: Double): Double {
  // Obstacles are read four values at a time; rectangles that merely touch or are inverted add
  // nothing, and overlapping obstacles are counted once each, e.g. a 10 × 10 label against an
  // obstacle covering its right half adds 50.
  var total = 0.0
  var i = 0
  while (i < taken.size) {
    val w = min(x1, taken[i + 2]) - max(x0, taken[i])
    if (w > 0.0) {
      val h = min(y1, taken[i + 3]) - max(y0, taken[i + 1])
      if (h > 0.0) total += w * h
    }
    i += 4
  }
  return total
}

/** A user label offset, clamped to [MAX_OFFSET] per axis; missing, zero or NaN gives 0. */
private fun offset(value: Double?): Double {
    // For example 2500 becomes 2000 and -3000 becomes -2000.
    if (value == null || value == 0.0 || value.isNaN()) {
        return 0.0
    }
    return max(-MAX_OFFSET, min(MAX_OFFSET, value))
}
