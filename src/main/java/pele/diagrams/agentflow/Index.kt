/*
 * Registers the agentflow diagram. parse builds an AgentflowDb from the parse limits, direction,
 * line offset and source, and fills it with parseAgentflow. It then passes the filled db and
 * config to agentGraph. render hands the finished model straight to renderAgentflow.
 */
package pele.diagrams.agentflow

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** The agent-flow diagram definition. */
val agentflow: Diagram<AgentflowDb> = object : Diagram<AgentflowDb> {
    override val type: String = "agentflow"
    override val keepComments: Boolean = true

    /** Reads `flowchart.inheritDir` and `direction` from [config] without changing it. */
    override fun parse(
        source: String,
        config: Map<String, Any?>,
        title: String?,
        lineOffset: Int,
        limits: ParseLimits,
    ): AgentflowDb {
        val flow = config["flowchart"] as? Map<String, Any?> ?: emptyMap()
        // Only a Boolean true turns this on, so a missing key or a string such as "true" gives
        // false.
        val inheritDir = flow["inheritDir"] == true
        val db = AgentflowDb(
            AgentflowDbOptions(
                maxEdges = limits.maxEdges,
                inheritDir = inheritDir,
                direction = config["direction"] as? String,
                lineOffset = lineOffset,
                source = source,
            ),
        )
        // A null or empty title leaves the db's own title unchanged.
        if (!title.isNullOrEmpty()) db.title = title
        parseAgentflow(source, db)
        agentGraph(db, config)
        return db
    }

    override fun render(model: AgentflowDb, config: Map<String, Any?>, options: RenderOptions): Rendered =
        renderAgentflow(model, config, options)
}
