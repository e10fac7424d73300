/*
 * Numbers the six lexer states as constants, with INITIAL at zero.
 */
package pele.diagrams.requirement

/** Internal requirement-grammar lexer state ids. */
internal object S {
    const val INITIAL = 0
    const val string = 1
    const val style = 2
    const val acc_title = 3
    const val acc_descr = 4
    const val acc_descr_multiline = 5
}
