package pele.diagrams.ishikawa

import pele.text.Label

/** One laid-out tree node: its place in the flattened tree, its box and its label. */
internal class Entry(
    val node: IshikawaNode,
    val depth: Int,
    val parent: Int,
    var x: Double,
    var y: Double,
    var w: Double,
    var h: Double,
    var label: Label? = null,
)
