/*
 * Shared view of a domain block: its name and optional items.
 */
package pele.diagrams.cynefin

interface DomainBlock {
    val domain: String
    val items: List<DomainItemAst>?
}
