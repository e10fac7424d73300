/*
 * Immutable edge record: string ids for the edge and both ends, integer source and target, an
 * optional label, arrow types and labels at the ends, a line pattern and CSS classes.
 */
package pele.diagrams.classdiagram

class GraphEdge(
    val id: String,
    val start: String,
    val end: String,
    val source: Int,
    val target: Int,
    val label: String?,
    val arrowTypeStart: String,
    val arrowTypeEnd: String,
    val startLabelRight: String,
    val endLabelLeft: String,
    val pattern: String,
    val classes: String,
)
