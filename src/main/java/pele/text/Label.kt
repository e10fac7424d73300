package pele.text

/**
 * A prepared label: its lines of spans with their [widths], the overall dimensions, the [size]
 * and [lineHeight] the metrics describe, and optional per-line [heights].
 */
data class Label(
    val lines: List<List<Span>>,
    val widths: List<Double>,
    val width: Double,
    val height: Double,
    val size: Double,
    val lineHeight: Double,
    var heights: List<Double>? = null,
)
