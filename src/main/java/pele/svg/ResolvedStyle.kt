/*
 * Resolved style strings and font settings; ink colour uses only shape and text.
 */
package pele.svg

class ResolvedStyle(
    val shape: String,
    val line: String,
    val text: String,
    val stroke: String?,
    val bold: Boolean,
    val italic: Boolean,
    val fontSize: Double?,
)
