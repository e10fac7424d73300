/*
 * Domain block implementation holding a mutable, non-null list of parsed items.
 */
package pele.diagrams.cynefin

class DomainBlockAst(override val domain: String, override val items: MutableList<DomainItemAst>) : DomainBlock
