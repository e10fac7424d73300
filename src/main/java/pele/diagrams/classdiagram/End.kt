/*
 * Groups a mutable list of doubles with an index, an order, a side, two double values and a flag.
 */
package pele.diagrams.classdiagram

internal class End(
    val route: MutableList<Double>,
    val at: Int,
    val toward: Double,
    val order: Int,
    val room: Double,
    val side: Int,
    val after: Boolean,
)
