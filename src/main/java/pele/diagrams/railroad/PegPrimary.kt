/*
 * PEG atoms: the dot, a parenthesized group, a rule name, or a string literal.
 */
package pele.diagrams.railroad

sealed class PegPrimary : Parent {
    class AnyChar(val dot: String) : PegPrimary()

    class Group(override val element: PegChoice) : PegPrimary()

    class Identifier(val name: String) : PegPrimary()

    class Literal(val value: String) : PegPrimary()
}
