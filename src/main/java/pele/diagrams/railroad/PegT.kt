/*
 * Token kind numbers the parser compares with kind; each equals the index of its entry in
 * PEG_TOKENS, so both must keep the same order.
 */
package pele.diagrams.railroad

internal object PegT {
    const val keyword = 0
    const val arrow = 1
    const val semicolon = 2
    const val slash = 3
    const val and = 4
    const val not = 5
    const val question = 6
    const val star = 7
    const val plus = 8
    const val group = 9
    const val groupEnd = 10
    const val dot = 11
    const val title = 12
    const val accTitle = 13
    const val accDescr = 14
    const val id = 15
    const val string = 16
}
