/*
 * Gives the integer code for each lexer start state, from INITIAL at 0 to shapeDataStr at 15.
 */
package pele.diagrams.agentflow

/** The lexer's start-state codes. */
private object S {
    /**
     * Each code is distinct, so a state can be compared by its value alone.
     */
    const val INITIAL = 0
    const val string = 1
    const val md_string = 2
    const val acc_title = 3
    const val acc_descr = 4
    const val acc_descr_multiline = 5
    const val dir = 6
    const val text = 7
    const val ellipseText = 8
    const val trapText = 9
    const val edgeText = 10
    const val click = 11
    const val callbackname = 12
    const val callbackargs = 13
    const val shapeData = 14
    const val shapeDataStr = 15
}
