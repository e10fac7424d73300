/*
 * Describes one arrow toward target; target is lateinit, so reading it before assignment throws.
 */
package pele.diagrams.usecase

internal class Tail(
  var type: String,
  var arrowType: Int,
  var minlen: Int,
  var span: IntArray,
) {
  var explicitId: String? = null
  var explicitIdSpan: IntArray? = null
  var label: DraftLabel? = null
  lateinit var target: Item
}
