/*
 * Registers the flowchart diagram. Parse reads options from config, builds a FlowDb capped by the
 * parse limits, sets any title and then fills it from the source. Render passes the model to
 * renderFlowchart.
 */
package pele.diagrams.flowchart

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/**
 * pele registry entry for Flowchart diagrams.
 * - [type] `flowchart`
 * - Parses flowchart source into a [FlowDb].
 */
val flowchart: Diagram<FlowDb> = object : Diagram<FlowDb> {
    override val type: String = "flowchart"

    override val math: Boolean get() = true

    override val section: String? get() = super.section

    override val keepComments: Boolean get() = super.keepComments

    override fun parse(
        source: String,
        config: Map<String, Any?>,
        title: String?,
        lineOffset: Int,
        limits: ParseLimits,
    ): FlowDb {
        // A missing or non-map flowchart entry falls back to an empty map, so every option reads
        // as absent.
        val flow = config["flowchart"] as? Map<*, *> ?: emptyMap<String, Any?>()
        // Only a Boolean true turns this on; a string such as "true" leaves it false.
        val inheritDir = flow["inheritDir"] == true
        val db = FlowDb(
            FlowDbOptions(
                maxEdges = limits.maxEdges,
                inheritDir = inheritDir,
            ),
        )
        if (!title.isNullOrEmpty()) db.title = title
        parseFlowchart(source, db)
        return db
    }

    override fun render(model: FlowDb, config: Map<String, Any?>, options: RenderOptions): Rendered =
        renderFlowchart(model, config, options)
}
