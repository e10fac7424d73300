/*
 * Ordered terms of one alternative; definition appends to elements while parsing.
 */
package pele.diagrams.railroad

class EbnfSequence(override val elements: MutableList<EbnfTerm> = mutableListOf()) : Parent
