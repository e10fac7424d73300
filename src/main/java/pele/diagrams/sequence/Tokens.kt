/*
 * Stores tokens as three parallel lists, so index i gives one token's T id, its text and its
 * start.
 */
package pele.diagrams.sequence

internal class Tokens(
    val types: List<Int>,
    val texts: List<String>,
    val starts: List<Int>,
)
