/*
 * Pairs an index array with a shown-flag array and one visibility flag.
 */
package pele.diagrams.sequence

class Numbering(val index: DoubleArray, val shown: BooleanArray, val visible: Boolean)
