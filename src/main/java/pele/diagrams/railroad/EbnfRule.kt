package pele.diagrams.railroad

/**
 * Typed Ebnf AST hierarchy: a `Choice` is a list of `Sequence`s; a `Sequence` is a list of
 * `Term`s; a `Term` carries a `EbnfPrimary` and a list of `EbnfPostfix`es for suffix operators
 * (optional / zero-or-more / one-or-more / exception); a `EbnfPrimary` is a terminal, a
 * nonterminal, an inline `?special?` sequence, or a bracketed group.
 */
class EbnfRule(
    override val name: String,
    override val definition: EbnfChoice,
) : Rule
