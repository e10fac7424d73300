package pele.diagrams.agentflow

/**
 * The source range of a mapped element or a diagnostic: first and last line and column. The end
 * is mutable so a later attachment can widen the range in place.
 */
class ElementPosition(
    val startLine: Int,
    val startColumn: Int,
    var endLine: Int,
    var endColumn: Int,
    val startOffset: Int,
    val endOffset: Int,
)
