/*
 * Gives each layout node kind a distinct integer code from 0 to 7.
 */
package pele.diagrams.railroad

/** Kinds of railroad layout nodes. */
internal object Kind {
    const val Terminal = 0
    const val NonTerminal = 1
    const val Special = 2
    const val Sequence = 3
    const val Choice = 4
    const val Bypass = 5
    const val Loop = 6
    const val Folded = 7
}
