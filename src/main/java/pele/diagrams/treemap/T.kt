/*
 * Integer codes for the treemap grammar's token kinds, numbered 0 to 14 in declaration order, with
 * separate codes for whitespace, comments and newlines.
 */
package pele.diagrams.treemap

/** Token types of the treemap grammar. */
internal object T {
    const val accDescr = 0
    const val accTitle = 1
    const val title = 2
    const val keyword = 3
    const val classDef = 4
    const val styleSeparator = 5
    const val separator = 6
    const val comma = 7
    const val indentation = 8
    const val whitespace = 9
    const val comment = 10
    const val newline = 11
    const val id = 12
    const val number = 13
    const val string = 14
}
