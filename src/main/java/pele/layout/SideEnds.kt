/*
 * Immutable record of integers v and side, a span, and the ids, room and all lists.
 */
package pele.layout

internal class SideEnds(val v: Int, val side: Int, val span: Double, val ids: List<Int>, val room: List<Double>, val all: List<Int>)
