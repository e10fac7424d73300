/*
 * One curve value, tied to an axis by name or, if null, by position.
 */
package pele.diagrams.radar

class EntryAst(val axis: String? = null, val value: Double)
