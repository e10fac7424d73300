package pele.diagrams.flowchart

import pele.svg.ResolvedStyle
import pele.svg.ShapeView
import pele.text.Label

/**
 * A laid-out flowchart node: its measured size plus the resolved label, the
 * text metrics needed to anchor it, and the computed fill/stroke style.
 */
internal class NodeView(
    val node: GraphNode,
    val style: ResolvedStyle,
    val label: Label,
    override val shape: String,
    override val w: Double,
    override val h: Double,
    val dy: Double,
    var loops: Int,
) : ShapeView
