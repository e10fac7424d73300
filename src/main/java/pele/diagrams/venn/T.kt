/*
 * Gives each token kind a distinct Int constant from 0 through 19, so kinds compare as plain
 * integers; END, ERROR and EOF take the three lowest values.
 */
package pele.diagrams.venn

// Token kinds
object T {
    const val END = 0
    const val ERROR = 1
    const val EOF = 2
    const val NEWLINE = 3
    const val VENN = 4
    const val TITLE = 5
    const val SET = 6
    const val UNION = 7
    const val TEXT = 8
    const val INDENT_TEXT = 9
    const val STYLE = 10
    const val BRACKET_LABEL = 11
    const val NUMERIC = 12
    const val HEXCOLOR = 13
    const val RGBCOLOR = 14
    const val RGBACOLOR = 15
    const val IDENTIFIER = 16
    const val STRING = 17
    const val COMMA = 18
    const val COLON = 19
}
