package pele.diagrams.ishikawa

import pele.text.Label

/** A laid-out bone: its label, its place in the tree, the head rise, its anchor and where its text ends. */
internal class Bone(
    val label: Label,
    val depth: Int,
    val parent: Int,
    val slot: Int,
    val kids: Int,
    var rise: Double,
    var at: Double,
    var textEnd: Double,
)
