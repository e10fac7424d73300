/*
 * One alternative of a choice: its prefixed elements in source order.
 */
package pele.diagrams.railroad

class PegSequence(override val elements: MutableList<PegPrefix> = mutableListOf()) : Parent
