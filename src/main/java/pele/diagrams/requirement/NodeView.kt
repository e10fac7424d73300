package pele.diagrams.requirement

import pele.svg.ResolvedStyle
import pele.text.Label

// Resolved style, labels, content rows and measured size of one node.
internal class NodeView(
    val node: GraphNode,
    val style: ResolvedStyle,
    val kind: Label,
    val name: Label,
    val rows: List<Row>,
    val keyWidth: Double,
    val headHeight: Double,
    val w: Double,
    val h: Double
)
