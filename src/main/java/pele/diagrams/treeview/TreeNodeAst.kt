/*
 * One parsed tree row: a required name, with optional indent and three annotations.
 */
package pele.diagrams.treeview

class TreeNodeAst(
    var indent: Double? = null,
    var name: String,
    var classAnnotation: String? = null,
    var iconAnnotation: String? = null,
    var descAnnotation: String? = null,
)
