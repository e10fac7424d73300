/*
 * Names the view kind codes 0, 1 and 2 as constants in a file-private object.
 */
package pele.diagrams.sequence

// View kinds.
private object V {
    const val Line = 0
    const val Self = 1
    const val Note = 2
}
