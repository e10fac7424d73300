/*
 * Holds the data for one flowchart node: id and label are fixed, while shape, label type,
 * grouping, parent id, direction and styling stay mutable. Link, tooltip, icon, image and size
 * fields are optional.
 */
package pele.diagrams.flowchart

class GraphNode(
    val id: String,

    val label: String?,

    var labelType: String,

    var shape: String,

    var isGroup: Boolean,

    var parentId: String?,

    var cssStyles: MutableList<String>,

    var cssCompiledStyles: List<String>,

    var cssClasses: String,

    var dir: String?,

    val link: String? = null,

    val linkTarget: String? = null,

    val tooltip: String? = null,

    val icon: String? = null,

    var pos: String? = null,

    val img: String? = null,

    var assetWidth: Double? = null,

    var assetHeight: Double? = null,

    var constraint: String? = null,

    var colorIndex: Int? = null,

    var metadata: Map<String, Any?>? = null,

    var declarationOrder: Int? = null,
)
