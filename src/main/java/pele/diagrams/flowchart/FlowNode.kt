/*
 * Records one node by its id, with label text, shape type, styles, classes and optional link,
 * icon, image and asset size data.
 */
package pele.diagrams.flowchart

/**
 * Only id, styles and classes are read-only; apart from labelType, every reassignable field starts
 * null.
 */
class FlowNode(
    val id: String,
    var text: String? = null,
    var labelType: String,
    var type: String? = null,
    val styles: MutableList<String>,
    val classes: MutableList<String>,
    var dir: String? = null,
    var props: MutableMap<String, String>? = null,
    var link: String? = null,
    var linkTarget: String? = null,
    var icon: String? = null,
    var form: String? = null,
    var pos: String? = null,
    var img: String? = null,
    var constraint: String? = null,
    var assetWidth: Double? = null,
    var assetHeight: Double? = null,
)
