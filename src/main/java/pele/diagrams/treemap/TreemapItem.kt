package pele.diagrams.treemap

/**
 * One item of the parsed tree: its indent level, name and type, with an optional value
 * and styling.
 */
class TreemapItem(
    val level: Double,
    val name: String,
    val type: String,
    val value: Double? = null,
    val classSelector: String? = null,
    val cssCompiledStyles: List<String>? = null,
)
