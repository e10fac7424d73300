/*
 * Immutable holder of optional error details, all defaulting to null, so callers pass only what
 * they know; PeleError supplies defaults for the nulls.
 */
package pele

class PeleErrorInfo constructor(
    type: String? = null,
    mermaidType: String? = null,
    line: Int? = null,
    column: Int? = null,
    snippet: String? = null
) {
    val type: String? = type
    val mermaidType: String? = mermaidType
    val line: Int? = line
    val column: Int? = column
    val snippet: String? = snippet
}
