/*
 * Holds a note's text together with its visibility and evolution position.
 */
package pele.diagrams.wardley

class NoteAst(val text: String, val visibility: Double, val evolution: Double)
