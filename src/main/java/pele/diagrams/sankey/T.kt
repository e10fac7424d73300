/*
 * Distinct integer codes for the token kinds, held as plain constants rather than an enum.
 */
package pele.diagrams.sankey

object T {
    const val END = 0
    const val STUCK = 1
    const val SANKEY = 2
    const val NEWLINE = 3
    const val COMMA = 4
    const val DQUOTE = 5
    const val NON_ESCAPED_TEXT = 6
    const val ESCAPED_TEXT = 7
    const val EOF = 8
}
