/*
 * Saves definition's parse state for one open choice, either the root or a bracket.
 */
package pele.diagrams.railroad

internal class EbnfFrame(
    val choice: EbnfChoice,
    var sequence: EbnfSequence,
    var term: EbnfTerm?,
    val node: EbnfPrimary?,
    val close: Int,
    val except: Boolean,
)
