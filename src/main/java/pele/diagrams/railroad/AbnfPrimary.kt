package pele.diagrams.railroad

/** The value an element matches: a rule name, a literal, or a group. */
sealed class AbnfPrimary : Parent {
    /** A reference to another rule — `rule-name`. */
    class RuleName(val name: String) : AbnfPrimary()

    /** A quoted string or `%x…` number. */
    class Literal(
        /** Which ABNF form the literal took. */
        val `$type`: String,
        /** The literal — without its quotes, for a string. */
        val value: String,
    ) : AbnfPrimary()

    /** A parenthesised alternation — `(…)` or `[…]`. */
    class Group(
        /** Which ABNF form the group took. */
        val `$type`: String,
        /** The group's contents. */
        override val element: AbnfAlternation,
    ) : AbnfPrimary()
}
