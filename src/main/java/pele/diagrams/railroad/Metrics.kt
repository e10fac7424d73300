package pele.diagrams.railroad

import pele.text.TextMeasurer

/** Layout metrics for the renderer. */
internal class Metrics(
    val measurer: TextMeasurer,
    val size: Double,
    val padding: Double,
    val height: Double,
    val gap: Double,
    val sep: Double,
    val arc: Double,
)
