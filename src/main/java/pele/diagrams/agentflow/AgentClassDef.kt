/*
 * Holds a class definition: an id with its style and text-style strings.
 */
package pele.diagrams.agentflow

class AgentClassDef(val id: String, val styles: MutableList<String>, val textStyles: MutableList<String>)
