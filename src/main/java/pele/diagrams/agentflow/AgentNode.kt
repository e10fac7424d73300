/*
 * Describes one node; id and the styles and classes lists are fixed references, labelType must be
 * given, and every other field is optional, defaulting to null.
 */
package pele.diagrams.agentflow

class AgentNode(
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
    var metadata: MutableMap<String, Any?>? = null,
    var isConnector: Boolean? = null,
)
