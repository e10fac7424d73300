/*
 * Defines the gantt diagram. Parsing builds a fresh GanttDb, sets its title when a non-empty one
 * is given, copies a string displayMode from the "gantt" config map, and then fills the db with
 * parseGantt. Rendering passes the model straight to renderGantt.
 */
package pele.diagrams.gantt

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** The `gantt` diagram definition, parsing, and rendering. */
val gantt: Diagram<GanttDb> = object : Diagram<GanttDb> {
    override val type = "gantt"

    override fun parse(
        source: String,
        config: Map<String, Any?>,
        title: String?,
        lineOffset: Int,
        limits: ParseLimits,
    ): GanttDb {
        val db = GanttDb()
        if (title != null && title.isNotEmpty()) {
            db.title = title
        }
        // If the "gantt" entry is missing or not a map, or displayMode is not a string, the db
        // keeps its default.
        val gantt = config["gantt"] as? Map<*, *>
        gantt?.get("displayMode")?.let { if (it is String) db.displayMode = it }
        parseGantt(source, db)
        return db
    }

    override fun render(model: GanttDb, config: Map<String, Any?>, options: RenderOptions): Rendered =
        renderGantt(model, config, options)
}
