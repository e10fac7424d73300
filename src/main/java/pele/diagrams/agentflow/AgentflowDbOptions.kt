/*
 * Read-only option set in which every field is nullable and defaults to null, so callers can pass
 * any subset by name; log receives a level and a message.
 */
package pele.diagrams.agentflow

class AgentflowDbOptions(
    val maxEdges: Int? = null,
    val inheritDir: Boolean? = null,
    /** Layout direction override. */
    val direction: String? = null,
    val lineOffset: Int? = null,
    /** Original source text. */
    val source: String? = null,
    val log: ((lvl: String, msg: String) -> Unit)? = null,
)
