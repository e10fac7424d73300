package pele

/** A parsed diagram with its type, model and config. */
class Parsed(
    val type: String,
    val mermaidType: String,
    val diagram: Diagram<Any>,
    val model: Any,
    val config: Map<String, Any?>,
)
