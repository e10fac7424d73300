/*
 * Models railroad grammar expressions as a sealed set of node kinds, each reporting a fixed type
 * string. Choice, Optional, Repetition and Sequence override Parent's alternatives, element or
 * elements members to expose their children. Nonterminal, Special and Terminal carry only text, so
 * callers can branch exhaustively on the node class.
 */
package pele.diagrams.railroad

/** A railroad syntax node — a closed family over the grammar constructs. */
sealed class RailroadNode : Parent {
    abstract val type: String

    class Choice(override val alternatives: List<RailroadNode>) : RailroadNode() { override val type = "choice" }
    class Nonterminal(val name: String) : RailroadNode() { override val type = "nonterminal" }
    class Optional(override val element: RailroadNode) : RailroadNode() { override val type = "optional" }
    class Repetition(override val element: RailroadNode, val min: Double, val max: Double) : RailroadNode() {
        override val type = "repetition"
    }
    class Sequence(override val elements: List<RailroadNode>) : RailroadNode() { override val type = "sequence" }
    class Special(val text: String) : RailroadNode() { override val type = "special" }
    class Terminal(val value: String) : RailroadNode() { override val type = "terminal" }
}
