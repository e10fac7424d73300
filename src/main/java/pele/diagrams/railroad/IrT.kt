/*
 * Numbers the IR token kinds in the same order as IR_TOKENS, from the opening keyword at 0 to the
 * quoted string at 18. Reordering that list means renumbering these constants.
 */
package pele.diagrams.railroad

object IrT {
    const val keyword = 0
    const val nonterminal = 1
    const val zeroOrMore = 2
    const val oneOrMore = 3
    const val sequence = 4
    const val optional = 5
    const val terminal = 6
    const val special = 7
    const val choice = 8
    const val equals = 9
    const val semicolon = 10
    const val open = 11
    const val comma = 12
    const val close = 13
    const val title = 14
    const val accTitle = 15
    const val accDescr = 16
    const val id = 17
    const val string = 18
}
