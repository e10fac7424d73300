/*
 * Pairs an element id with a reassignable type and a fixed position.
 */
package pele.diagrams.agentflow

class ElementMapping(val id: String, var type: String, val position: ElementPosition)
