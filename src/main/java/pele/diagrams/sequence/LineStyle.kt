package pele.diagrams.sequence

/**
 * Full arrow/modifier style for one message.
 */
internal class LineStyle(
    val dotted: Boolean,
    val head: Int,
    val atStart: Boolean,
    val atEnd: Boolean,
    val bottom: Boolean
)
