/*
 * Mutable record of one parsed statement: its kind, source span, optional occurrence, metadata and
 * class-span lists, and nested child statements.
 */
package pele.diagrams.usecase

class GraphStatement(
    var kind: String,
    var span: IntArray,
    var nodes: List<NodeOccurrence>? = null,
    var edges: List<EdgeOccurrence>? = null,
    var group: String? = null,
    var idSpan: IntArray? = null,
    var titleSpan: IntArray? = null,
    var endSpan: IntArray? = null,
    var ref: String? = null,
    var refSpan: IntArray? = null,
    var children: MutableList<GraphStatement>? = null,
    var metadata: List<MetadataOccurrence>? = null,
    var classSpans: MutableList<IntArray>? = null,
)
