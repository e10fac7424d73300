package pele.diagrams.railroad

/** A sequence of elements, in literal order. */
class AbnfConcatenation(
    /** The concatenated elements. */
    override val elements: MutableList<AbnfElement> = mutableListOf(),
) : Parent
