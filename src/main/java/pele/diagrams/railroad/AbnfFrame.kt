package pele.diagrams.railroad

/**
 * Bookkeeping for one open `(...)` or `[...]` while reading an alternation.
 *
 * [close] is the token kind that ends the group, and [node] is the primary
 * recorded in the enclosing sequence once it does.
 */
internal class AbnfFrame(
    val alternation: AbnfAlternation,
    var concatenation: AbnfConcatenation,
    val node: AbnfPrimary?,
    val close: Int,
    val repeat: String?,
)
