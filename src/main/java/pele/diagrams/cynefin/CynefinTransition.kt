/*
 * Directed link between two domain names, with an optional label.
 */
package pele.diagrams.cynefin

class CynefinTransition(val from: String, val to: String, val label: String? = null)
