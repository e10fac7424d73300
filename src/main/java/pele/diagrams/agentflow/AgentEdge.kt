/*
 * Describes one edge from start to end; only those two ends and the classes list are fixed, while
 * every other field is a var that may be reassigned later.
 */
package pele.diagrams.agentflow

class AgentEdge(
    val start: String,
    val end: String,
    var type: String? = null,
    var text: String,
    var labelType: String,
    var stroke: String? = null,
    var edgeSemantic: String? = null,
    var length: Double? = null,
    var style: MutableList<String>? = null,
    val classes: MutableList<String>,
    var id: String? = null,
    var isUserDefinedId: Boolean = false,
    var interpolate: String? = null,
    var animate: Any? = null,
    var animation: Any? = null,
    var metadata: MutableMap<String, Any?>? = null,
)
