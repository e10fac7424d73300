/*
 * Term bases: terminal text, nonterminal name, special sequence text, or a bracket holding a
 * nested choice and tagged by `$type`.
 */
package pele.diagrams.railroad

sealed class EbnfPrimary : Parent {
    class Terminal(val value: String) : EbnfPrimary()

    class NonTerminal(val name: String) : EbnfPrimary()

    class Special(val text: String) : EbnfPrimary()

    class Bracket(val `$type`: String, override val element: EbnfChoice) : EbnfPrimary()
}
