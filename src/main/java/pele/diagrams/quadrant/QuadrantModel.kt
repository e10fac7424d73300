/*
 * Read-only view of quadrant-chart state, implemented by QuadrantDb: title and accessibility text,
 * four quadrant labels, four axis labels, points and named point styles.
 */
package pele.diagrams.quadrant

import pele.svg.Accessible

/**
 * Typed view of the quadrant state the view renders.
 */
interface QuadrantModel : Accessible {
    val type: String
    val title: String?
    override val accTitle: String?
    override val accDescr: String?
    val quadrants: List<QuadrantText>
    val xAxisLeft: QuadrantText?
    val xAxisRight: QuadrantText?
    val yAxisBottom: QuadrantText?
    val yAxisTop: QuadrantText?
    val points: List<QuadrantPoint>
    val classes: Map<String, PointStyle>
}
