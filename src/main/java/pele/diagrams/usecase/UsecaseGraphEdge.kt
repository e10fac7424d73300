/*
 * Describes one edge from node id start to node id end; only label and labelType can be reassigned
 * after construction, and both default to null.
 */
package pele.diagrams.usecase

class UsecaseGraphEdge(val id: String, val start: String, val end: String, val relationshipType: String, val pattern: String, val arrowTypeStart: String, val arrowTypeEnd: String, var label: String? = null, var labelType: String? = null, val classes: String, val style: List<String>, val cssCompiledStyles: List<String>, val animate: Boolean, val animation: String? = null, val minlen: Int, val explicitId: Boolean, val internal: Boolean)
