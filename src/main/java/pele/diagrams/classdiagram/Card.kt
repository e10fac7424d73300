package pele.diagrams.classdiagram

import pele.text.Label

/**
 * A cardinality placed beside a link end: its [text], or its [math] label when it holds inline math, centred
 * on ([x], [y]) in a [w] by [h] box. [parent] is the index of the node at that end, so the card moves with
 * that node's component when the chart's components are wrapped into rows.
 */
internal class Card(
    val text: String,
    val math: Label?,
    var x: Double,
    var y: Double,
    val w: Double,
    val h: Double,
    val parent: Int,
)
