package pele.diagrams.sequence

import pele.text.Label

/** A `box` group in progress: the span it covers and its title. */
internal class BoxRun(
    val box: SeqBox,
    val first: Int,
    var last: Int,
    val title: Label,
    /** Extra width the box needs. */
    var grow: Double,
)
