/*
 * Integer ids for the Gantt lexer's start conditions, with INITIAL as 0.
 */
package pele.diagrams.gantt

/** Gantt lexer start-condition states. */
internal object S {
    const val INITIAL = 0
    const val acc_title = 1
    const val acc_descr = 2
    const val acc_descr_multiline = 3
    const val href = 4
    const val callbackname = 5
    const val callbackargs = 6
    const val click = 7
}
