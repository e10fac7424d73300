/*
 * Gives each parsing mode its own integer code, from INITIAL at 0 up to shapeDataStr at 17.
 * Because the object is private, these codes are visible only within this file.
 */
package pele.diagrams.flowchart

private object S {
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
    const val thickEdgeText = 11
    const val dottedEdgeText = 12
    const val click = 13
    const val callbackname = 14
    const val callbackargs = 15
    const val shapeData = 16
    const val shapeDataStr = 17
}
