package pele.diagrams.xychart

import pele.svg.Accessible

/**
 * Read-only view of a parsed xychart: diagram header, the x/y axes and
 * the plot(s).
 */
interface XyChartModel : Accessible {
    val type: String
    val title: String?
    val orientation: String?
    val xAxis: XAxis
    val yAxis: LinearAxis
    /**
     * Shows whether the y range was given explicitly or derived from the data.
     */
    val hasSetYAxis: Boolean
    val plots: List<Plot>
}
