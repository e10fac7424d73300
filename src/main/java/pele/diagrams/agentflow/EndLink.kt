/*
 * Holds the arrow type, stroke and length of one link token, as built by destructEndLink.
 */
package pele.diagrams.agentflow

internal class EndLink(val type: String, val stroke: String, val length: Double)
