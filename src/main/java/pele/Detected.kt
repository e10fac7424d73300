package pele

/**
 * Diagram type detected from source, carrying both the canonical type and the
 * Mermaid type name.
 */
class Detected(val type: String, val mermaidType: String)
