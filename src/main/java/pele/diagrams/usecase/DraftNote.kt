/*
 * Ties one label to a target name, with the note's own span.
 */
package pele.diagrams.usecase

class DraftNote(val target: String, val span: IntArray, val label: DraftLabel)
