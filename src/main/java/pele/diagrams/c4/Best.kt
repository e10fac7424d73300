/*
 * Groups a point array, a cost, an upright flag and side indices.
 */
package pele.diagrams.c4

internal class Best(
	val points: DoubleArray, val cost: Double, val upright: Boolean, val sides: IntArray
)
