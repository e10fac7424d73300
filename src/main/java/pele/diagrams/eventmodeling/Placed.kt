package pele.diagrams.eventmodeling

import pele.text.Label

/**
 * Position x and y can change after construction; width and height cannot.
 */
internal class Placed(
    val box: EmBox, val name: Label, val data: List<String>,
    var x: Double, var y: Double, val w: Double, val h: Double,
)
