/*
 * Integer codes 0 to 7 for lexer start conditions, including three accessibility-text states.
 */
package pele.diagrams.sequence

/**
 * Lexer start conditions.
 */
internal object S {

    const val INITIAL = 0

    const val ID = 1

    const val ALIAS = 2

    const val LINE = 3

    const val CONFIG = 4

    const val acc_title = 5

    const val acc_descr = 6

    const val acc_descr_multiline = 7
}
