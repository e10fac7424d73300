/*
 * Parallel lists: type id, start offset and end offset for each token.
 */
package pele.diagrams.c4

class Tokens(
    val types: List<Int>,
    val starts: List<Int>,
    val ends: List<Int>,
)
