package pele.diagrams.sequence

/**
 * Parts of a `box` statement: label [text], fill [color] and optional [wrap] flag.
 */
class SeqBoxData(
    val text: String?,
    val color: String,
    val wrap: Boolean?
)
