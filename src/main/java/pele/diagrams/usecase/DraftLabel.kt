/*
 * Carries label text with a type string and its span.
 */
package pele.diagrams.usecase

class DraftLabel(val text: String, val type: String, val span: IntArray)
