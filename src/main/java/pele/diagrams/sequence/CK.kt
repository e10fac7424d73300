/*
 * Sequential integer codes starting at zero, so unlike C they are not meant to combine.
 */
package pele.diagrams.sequence

internal object CK {
    const val Bad = 0
    const val Number = 1
    const val Percent = 2
    const val Angle = 3
    const val None = 4
}
