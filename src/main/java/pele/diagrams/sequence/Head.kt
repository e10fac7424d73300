/*
 * Integer codes for arrowhead styles, numbered 0 to 5.
 */
package pele.diagrams.sequence

// Arrowhead styles.
internal object Head {
    const val None = 0
    const val Arrow = 1
    const val Cross = 2
    const val Open = 3
    const val HalfSolid = 4
    const val HalfStick = 5
}
