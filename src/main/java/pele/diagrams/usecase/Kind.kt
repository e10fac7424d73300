/*
 * Integer codes for five kinds, numbered 0 to 4 in declaration order.
 */
package pele.diagrams.usecase

private object Kind {
    const val Actor = 0
    const val Ellipse = 1
    const val Box = 2
    const val Json = 3
    const val Boundary = 4
}
