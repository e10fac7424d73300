/*
 * Swimlane diagrams reuse the flowchart parser and renderer and plug in a variant that changes
 * graph preparation, layout, lane drawing and the lane pick band. Before layout, `prepare` clears
 * every group's direction and moves nodes that have no parent into a synthetic default lane.
 * `drawLane` and `laneBand` use the same geometry: a header cell `padTop` thick. For `LR`/`RL`
 * that cell runs down the left edge; for any other direction it runs across the top.
 */
package pele.diagrams.swimlane

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.flowchart.FlowDb
import pele.diagrams.flowchart.FlowGraph
import pele.diagrams.flowchart.FlowVariant
import pele.diagrams.flowchart.GraphNode
import pele.diagrams.flowchart.flowchart
import pele.diagrams.flowchart.renderFlowchart
import pele.layout.CEdge
import pele.layout.CNode
import pele.layout.CompoundResult
import pele.layout.LayeredOptions
import pele.layout.laneLayout
import pele.svg.ResolvedStyle
import pele.svg.inkFill
import pele.svg.labelSvg
import pele.svg.num
import pele.text.Label

/**
 * Id of the synthetic lane, which is added only when some non-group node has no parent.
 */
private const val DEFAULT_LANE = "__swimlane_default__"

/** Groups lose their own direction; nodes outside any lane go into a default lane. */
private fun prepare(graph: FlowGraph) {
  // Set by the first pass, which only detects nodes without a lane; the reparenting happens in a
  // second pass.
  var loose = false
  for (n in graph.nodes) {
    if (n.isGroup) n.dir = null
    else if (n.parentId == null) loose = true
  }
  // When every node already sits in a lane, no default lane is created, so the diagram keeps
  // exactly its own groups.
  if (!loose) return
  for (n in graph.nodes) if (!n.isGroup && n.parentId == null) n.parentId = DEFAULT_LANE
  // The default lane is appended after the loop, so `graph.nodes` is not modified while it is
  // being iterated.
  graph.nodes.add(
    GraphNode(
      DEFAULT_LANE,
      null,
      "text",
      "rect",
      true,
      null,
      mutableListOf(),
      emptyList(),
      "",
      null,
    ),
  )
}

/** Header band along the lane-name axis: an accent-tinted strip + a solid dividing stroke. */
private fun drawLane(
  c: CNode,
  label: Label,
  style: ResolvedStyle,
  classes: String,
  id: String,
  dir: String,
  icons: ((String) -> String)?,
): String {
  // `x`/`y` are the centre, so the top-left corner is centre minus half the size; for example,
  // x=100 and w=40 give l=80.
  val l = c.x - c.w / 2
  val t = c.y - c.h / 2
  // Horizontal flows put the header cell on the left edge instead of the top.
  val sw = dir == "LR" || dir == "RL"
  // This is the centre of the name cell; for example, with l=0 and padTop=30 under `LR`, tx=15 and
  // ty stays at the lane's vertical centre.
  val tx = if (sw) l + c.padTop / 2 else c.x // lane-name axis -> name cell centre
  val ty = if (sw) c.y else t + c.padTop / 2
  val name = labelSvg(label, tx, ty, """ class="pele-cluster-label"${inkFill(style, "var(--_m)")}${style.text}""", icons)
  return buildString {
    append("<g class=\"pele-cluster pele-lane")
    append(classes)
    append("\" data-id=\"")
    append(id)
    append("\"><rect x=\"")
    append(num(l))
    append("\" y=\"")
    append(num(t))
    append("\" width=\"")
    append(num(c.w))
    append("\" height=\"")
    append(num(c.h))
    // The first rect is the unfilled lane outline; the second is the tinted header cell, padTop
    // wide and full height when sideways, otherwise full width and padTop tall.
    append("\" fill=\"none\" stroke=\"var(--_b)\"/><rect x=\"")
    append(num(l))
    append("\" y=\"")
    append(num(t))
    append("\" width=\"")
    append(num(if (sw) c.padTop else c.w))
    append("\" height=\"")
    append(num(if (sw) c.h else c.padTop))
    append("\" fill=\"var(--_a)\" stroke=\"var(--_b)\"")
    append(style.shape)
    append("/>")
    // Sideways names are rotated -90 degrees about the cell centre so they read along the vertical
    // strip; an empty label gets no wrapper group.
    if (sw && name.isNotEmpty()) {
      append("<g transform=\"rotate(-90 ")
      append(num(tx))
      append(' ')
      append(num(ty))
      append(")\">")
      append(name)
      append("</g>")
    } else {
      append(name)
    }
    append("</g>")
  }
}

/** Pick-band for [drawLane]: just the name cell. */
private fun laneBand(
  c: CNode,
  dir: String,
): DoubleArray {
  // Returns left, top, right and bottom coordinates, not a width and height; they cover the same
  // header cell that `drawLane` fills.
  val l = c.x - c.w / 2
  val t = c.y - c.h / 2
  return if (dir == "LR" || dir == "RL") {
    doubleArrayOf(l, t, l + c.padTop, t + c.h)
  } else {
    doubleArrayOf(l, t, l + c.w, t + c.padTop)
  }
}

/**
 * The hooks the shared flowchart core calls for swimlanes.
 */
private val variant =
  object : FlowVariant {
    override val type = "swimlane"

    override fun prepare(graph: FlowGraph) = pele.diagrams.swimlane.prepare(graph)

    override fun layout(
      nodes: List<CNode>,
      edges: List<CEdge>,
      dir: String,
      opt: LayeredOptions,
      tight: Boolean,
    ): CompoundResult = if (tight) laneLayout(nodes, edges, dir, opt, 12.0) else laneLayout(nodes, edges, dir, opt)

    // `drawLane`'s parameter order (label, style, classes, id, dir, icons) has to match this
    // function type.
    override val drawGroup: (CNode, Label, ResolvedStyle, String, String, String, ((String) -> String)?) -> String =
      ::drawLane

    override val filledBox: (CNode, String) -> DoubleArray = ::laneBand
  }

/**
 * Parsing is identical to flowchart; only rendering differs, through `variant`.
 */
val swimlane: Diagram<FlowDb> =
  object : Diagram<FlowDb> {
    override val type = "swimlane"

    override fun parse(
      source: String,
      config: Map<String, Any?>,
      title: String?,
      lineOffset: Int,
      limits: ParseLimits,
    ): FlowDb = flowchart.parse(source, config, title, lineOffset, limits)

    // The shared flowchart core with the lane drawing variant.
    override fun render(
      model: FlowDb,
      config: Map<String, Any?>,
      options: RenderOptions,
    ): Rendered = renderFlowchart(model, config, options, variant)

    override val math = true
  }
