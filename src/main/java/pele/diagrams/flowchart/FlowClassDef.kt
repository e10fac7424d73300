package pele.diagrams.flowchart

/** A user-defined style class. */
class FlowClassDef(
    val id: String,
    val styles: MutableList<String>,
    val textStyles: MutableList<String>,
)
