/*
 * Groups five compile-time Int constants, 0 to 4, visible only within this file.
 */
package pele.diagrams.c4

// --- parser ---------------------------------------------------------------

private object P {
    const val Item = 0
    const val Diagram = 1
    const val ItemOrEnd = 2
    const val AfterOther = 3
    const val AfterDiagram = 4
}
