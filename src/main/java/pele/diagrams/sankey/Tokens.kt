package pele.diagrams.sankey

/**
 * The token stream as parallel arrays.
 */
class Tokens(
    val types: List<Int>,
    val texts: List<String>,
    val starts: List<Int>,
)
