/*
 * Holds a JSON draft by id, with its value map, key-order lists, span and mutable classes.
 */
package pele.diagrams.usecase

class DraftJson(
    val id: String,
    var value: Map<String, Any?>,
    var propertyOrder: Map<String, List<String>>,
    val span: IntArray,
    val classes: MutableList<String>,
)
