/*
 * Holds one link of the flowchart graph that buildFlowGraph hands to layout and rendering: its
 * endpoints, arrow markers, label, styles and curve.
 */
package pele.diagrams.flowchart

/**
 * Only id and isUserDefinedId are fixed; start and end may name a collapsed ancestor rather than
 * the linked vertex.
 */
class GraphEdge(
    val id: String,
    val isUserDefinedId: Boolean,
    var start: String,
    var end: String,
    var type: String,
    var label: String,
    var labelType: String,
    var thickness: String?,
    var pattern: String?,
    var minlen: Double?,
    var arrowTypeStart: String,
    var arrowTypeEnd: String,
    var cssCompiledStyles: List<String>,
    var style: List<String>,
    var classes: String,
    var animate: Any?,
    var animation: Any?,
    var curve: String?
)
