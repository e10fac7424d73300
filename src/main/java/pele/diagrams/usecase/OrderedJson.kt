/*
 * Pairs a value map with ordered property-name lists keyed by string.
 */
package pele.diagrams.usecase

class OrderedJson(
  val value: Map<String, Any?>,
  val propertyOrder: Map<String, List<String>>,
)
