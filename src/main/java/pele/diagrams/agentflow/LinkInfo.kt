package pele.diagrams.agentflow

/** A parsed edge spec. */
class LinkInfo(
    var type: String,
    var stroke: String,
    var length: Double? = null,
    var edgeSemantic: String? = null,
    var text: FlowText? = null,
    var id: String? = null,
)
