/*
 * Pairs an EBNF primary with its postfixes, exposed through the base and postfixes members of
 * Parent.
 */
package pele.diagrams.railroad

class EbnfTerm(
    override val base: EbnfPrimary,
    override val postfixes: MutableList<EbnfPostfix> = mutableListOf(),
) : Parent
