/*
 * Holds the alternative sequences of one PEG choice, in source order.
 */
package pele.diagrams.railroad

class PegChoice(override val alternatives: MutableList<PegSequence> = mutableListOf()) : Parent {
}
