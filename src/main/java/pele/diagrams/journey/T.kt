/*
 * Token numbers shared by the lexer and parser; each value is an index into TOKEN_NAMES, so both
 * lists must stay in the same order for error messages to name the right token.
 */
package pele.diagrams.journey

/** Token numbers; indexes into [TOKEN_NAMES]. */
object T {
    const val END = 0
    const val EOF = 1
    const val INVALID = 2
    const val NEWLINE = 3
    const val journey = 4
    const val title = 5
    const val acc_title = 6
    const val acc_title_value = 7
    const val acc_descr = 8
    const val acc_descr_value = 9
    const val acc_descr_multiline_value = 10
    const val section = 11
    const val taskName = 12
    const val taskData = 13
    const val colon = 14
}
