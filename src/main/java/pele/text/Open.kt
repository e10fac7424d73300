/*
 * Pairs a mutable integer style with a caller-supplied mutable list of shifts.
 */
package pele.text

internal class Open(var style: Int, val shifts: MutableList<Int>)
