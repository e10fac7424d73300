/*
 * Note text for an actor, placed by an integer placement code.
 */
package pele.diagrams.sequence

class SeqNote(val actor: Any, val placement: Int, val message: String, val wrap: Boolean)
