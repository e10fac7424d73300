/*
 * Immutable triple of integers e, a and b, set once at construction.
 */
package pele.layout

internal class LevelEdge(val e: Int, val a: Int, val b: Int)
