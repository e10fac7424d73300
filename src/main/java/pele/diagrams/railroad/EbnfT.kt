/*
 * Defines the EBNF token kinds as integer constants from 0 to 21, one distinct code per kind, so a
 * token kind can be matched by name instead of by number.
 */
package pele.diagrams.railroad

object EbnfT {
    const val keyword = 0
    const val defines = 1
    const val equals = 2
    const val semicolon = 3
    const val bar = 4
    const val comma = 5
    const val group = 6
    const val groupEnd = 7
    const val option = 8
    const val optionEnd = 9
    const val repeat = 10
    const val repeatEnd = 11
    const val question = 12
    const val star = 13
    const val plus = 14
    const val minus = 15
    const val title = 16
    const val accTitle = 17
    const val accDescr = 18
    const val id = 19
    const val string = 20
    const val special = 21
}
