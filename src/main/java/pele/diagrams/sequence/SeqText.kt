/*
 * Pairs a string with a wrap flag that may be null.
 */
package pele.diagrams.sequence

class SeqText(val text: String, val wrap: Boolean?)
