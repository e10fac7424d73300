package pele.diagrams.sequence

import pele.text.Label

// Mutable layout state for one frame and its dividers.
internal class Frame(
    val kind: String,
    var x0: Double,
    var x1: Double,
    var top: Double,
    var title: Label,
    var tabW: Double,
    val fill: String,
    val dividers: MutableList<Int>,
    val dividerY: MutableList<Double>,
    val dividerLabels: MutableList<Label>,
)
