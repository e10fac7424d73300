/*
 * Per-node layout record that pairs a usecase graph node with its resolved style, labels, measured
 * size, label-pair rows and loop count; size and kind stay mutable for later adjustment.
 */
package pele.diagrams.usecase

import pele.svg.ResolvedStyle
import pele.text.Label

internal class View(
    val node: UsecaseGraphNode,
    var kind: Int,
    val style: ResolvedStyle,
    var label: Label,
    val stereotype: Label,
    var w: Double,
    var h: Double,
    val rows: MutableList<Pair<Label, Label>>,
    var keyW: Double,
    var headH: Double,
    var loops: Int,
)
