/*
 * Assigns integer ids 0 through 12 to token kinds, from keyword and annotations to whitespace,
 * comment, newline and bare names, visible only in this file.
 */
package pele.diagrams.treeview

// Token kind ids.
private object T {
    const val keyword = 0
    const val accDescr = 1
    const val accTitle = 2
    const val title = 3
    const val classAnnotation = 4
    const val iconAnnotation = 5
    const val descAnnotation = 6
    const val indentation = 7
    const val quotedName = 8
    const val ws = 9
    const val comment = 10
    const val newline = 11
    const val bareName = 12
}
