package pele.diagrams.railroad

/** An ordered choice between sequences of elements — `a / b`. */
class AbnfAlternation(
    /** Sequences to choose between. */
    override val alternatives: MutableList<AbnfConcatenation> = mutableListOf(),
) : Parent
