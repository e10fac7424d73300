package pele.diagrams.flowchart

/** Options for the flowchart db; every value is optional. */
class FlowDbOptions(
    val maxEdges: Int? = null,
    val inheritDir: Boolean? = null,
    val direction: String? = null,
    val warn: ((String) -> Unit)? = null,
)
