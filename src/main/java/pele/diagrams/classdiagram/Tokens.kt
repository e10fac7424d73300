/*
 * Holds tokens as three parallel lists, where index i gives one token's type, text and start.
 */
package pele.diagrams.classdiagram

internal class Tokens(
    val types: List<Int>,
    val texts: List<String>,
    val starts: List<Int>,
)
