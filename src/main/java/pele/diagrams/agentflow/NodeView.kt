package pele.diagrams.agentflow

import pele.svg.ResolvedStyle
import pele.svg.ShapeView
import pele.text.Label

/** A node laid out for render: the node, its style, label, shape and box width/height. */
internal class NodeView(
    val node: GraphNode,
    val style: ResolvedStyle,
    val label: Label,
    override val shape: String,
    override val w: Double,
    override val h: Double,
    val dy: Double, // label offset
    var loops: Int,
) : ShapeView
