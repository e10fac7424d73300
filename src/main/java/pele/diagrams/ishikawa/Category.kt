package pele.diagrams.ishikawa

import pele.text.Label

/** A laid-out category: its node, label, box, bones and the head's rise, and the reach of its sub-tree. */
internal class Category(
    val node: IshikawaNode,
    val label: Label,
    val boxW: Double,
    val boxH: Double,
    val bones: List<Bone>,
    var rise: Double,
    val reach: Double,
)
