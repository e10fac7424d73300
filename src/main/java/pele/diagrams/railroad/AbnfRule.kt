package pele.diagrams.railroad

/** One parsed ABNF rule. */
class AbnfRule(
    /** The rule's name. */
    override val name: String,
    /** The rule's definition. */
    override val definition: AbnfAlternation,
) : Rule
