package pele.diagrams.xychart

/**
 * Holds a token sequence as separate lists of kind ids, texts and start positions.
 */
internal class Tokens(
    val types: List<Int>,
    val texts: List<String>,
    val starts: List<Int>,
)
