/*
 * Records where an edge id occurs, with optional label span, id span and metadata occurrences.
 */
package pele.diagrams.usecase

class EdgeOccurrence(
    val id: String,
    var span: IntArray,
    var labelSpan: IntArray? = null,
    var idSpan: IntArray? = null,
    var metadata: List<MetadataOccurrence>? = null,
)
