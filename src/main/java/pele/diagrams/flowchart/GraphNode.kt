package pele.diagrams.flowchart

/**
 * A flowchart vertex or subgraph, keyed by id. Only the style-related fields are required; link,
 * tooltip, asset size and the rest start as null until set.
 */
internal class GraphNode(
    val id: String,

    var label: String?,

    var labelType: String,

    var shape: String,

    var isGroup: Boolean,

    var parentId: String?,

    var cssStyles: MutableList<String>,

    var cssCompiledStyles: List<String>,

    var cssClasses: String,

    var dir: String?,

    var link: String? = null,

    var linkTarget: String? = null,

    var tooltip: String? = null,

    var icon: String? = null,

    var pos: String? = null,

    var img: String? = null,

    var assetWidth: Double? = null,

    var assetHeight: Double? = null,

    var constraint: String? = null,

    var colorIndex: Int? = null,

    var metadata: Map<String, Any>? = null,
)
