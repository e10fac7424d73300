/*
 * Groups a graph node with its resolved style, label, member lines and sizes; only w, h and loops
 * can change after construction.
 */
package pele.diagrams.classdiagram

import pele.svg.ResolvedStyle
import pele.text.Label

internal class View(
    val node: GraphNode,
    val style: ResolvedStyle,
    val label: Label,
    var w: Double,
    var h: Double,
    var loops: Int,
    val annotations: List<Any?>,
    val attributes: List<Line>,
    val methods: List<Line>,
    val titleH: Double,
    val attributesH: Double,
    val fontSize: Double,
)
