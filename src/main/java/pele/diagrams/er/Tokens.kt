/*
 * Bundles three read-only lists: integer token types, token texts and integer starts.
 */
package pele.diagrams.er

internal class Tokens(
    val types: List<Int>,
    val texts: List<String>,
    val starts: List<Int>,
)
