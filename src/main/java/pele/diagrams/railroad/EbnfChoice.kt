package pele.diagrams.railroad

/** An EBNF alternation: one [EbnfSequence] per `|`-separated alternative. */
class EbnfChoice(
    override val alternatives: MutableList<EbnfSequence> = ArrayList(),
) : Parent
