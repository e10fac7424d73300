/*
 * Records one edge from node id start to node id end, with its label, arrow and stroke data.
 */
package pele.diagrams.flowchart

/**
 * Only start, end and classes are read-only; every other property can be reassigned.
 */
class FlowEdge(
    val start: String,
    val end: String,
    var type: String? = null,
    var text: String,
    var labelType: String,
    var stroke: String? = null,
    var length: Double? = null,
    var style: MutableList<String>? = null,
    val classes: MutableList<String>,
    var id: String? = null,
    var isUserDefinedId: Boolean = false,
    var interpolate: String? = null,
    var animate: Any? = null,
    var animation: Any? = null,
)
