/*
 * Holds spans for one appearance of a node and its id, plus optional label, stereotype, class and
 * metadata details.
 */
package pele.diagrams.usecase

class NodeOccurrence(
  var id: String,
  val span: IntArray,
  val idSpan: IntArray,
  var labelSpan: IntArray? = null,
  var defines: Boolean? = null,
  var stereotypeSpan: IntArray? = null,
  var metadata: List<MetadataOccurrence>? = null,
  var classSpans: MutableList<IntArray>? = null,
)
