/*
 * One parsed rule: its name and the choice on the right of '<-'.
 */
package pele.diagrams.railroad

class PegRule(override val name: String, override val definition: PegChoice) : Rule
