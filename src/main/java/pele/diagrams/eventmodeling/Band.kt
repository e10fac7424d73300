package pele.diagrams.eventmodeling

import pele.text.Label

/**
 * Mutable right, y and h let a band grow as its lane content is laid out.
 */
private class Band(
    val lane: EmLane,
    val label: Label,
    var right: Double,
    var y: Double,
    var h: Double,
)
