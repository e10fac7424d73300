/*
 * Named tree node with optional children, numeric value, class selector and compiled style
 * strings.
 */
package pele.diagrams.treemap

class TreemapNode(
    val name: String,
    val children: MutableList<TreemapNode>? = null,
    var value: Double? = null,
    var classSelector: String? = null,
    var cssCompiledStyles: List<String>? = null,
)
