/*
 * Single parsed item label, later copied into a CynefinItem.
 */
package pele.diagrams.cynefin

class DomainItemAst(val label: String)
