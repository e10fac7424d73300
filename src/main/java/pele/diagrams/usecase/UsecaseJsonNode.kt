/*
 * Holds a value map, per-key property orderings, and mutable class and style lists.
 */
package pele.diagrams.usecase

class UsecaseJsonNode(val id: String, val `value`: Map<String, Any?>, val propertyOrder: Map<String, List<String>>, val classes: MutableList<String>, val styles: MutableList<String>)
