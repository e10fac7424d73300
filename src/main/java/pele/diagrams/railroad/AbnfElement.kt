package pele.diagrams.railroad

/**
 * One concatenated element.
 *
 * A primary with an optional repetition prefix — `*`, `n*`, `*m`, `n*m`, or a bare `n`.
 */
class AbnfElement(
    /** The repetition prefix of the element — `"*"`, `"1*4"`, `"2"` — if any. */
    val repeat: String?,
    /** The value this element matches. */
    override val primary: AbnfPrimary,
) : Parent
