package pele

/** A parsed diagram. [model] is the typed diagram; [mermaidType] names its kind. */
class ParsedDiagramModel internal constructor(val model: Any?, val mermaidType: String, internal val parsed: Parsed)
