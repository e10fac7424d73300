/*
 * Gives each of nine named kinds, from showData to newline, a distinct Int from 0 to 8, visible
 * within the module.
 */
package pele.diagrams.pie

internal object T {
    const val showData = 0
    const val pie = 1
    const val colon = 2
    const val number = 3
    const val accDescr = 4
    const val accTitle = 5
    const val title = 6
    const val string = 7
    const val newline = 8
}
