/*
 * Registers the mindmap diagram type: parse creates a fresh MindmapDb, sets its title, lets the
 * shared outline parser fill it and returns that builder as the model, which render then passes to
 * renderMindmap.
 */
package pele.diagrams.mindmap

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.OutlineDb

/**
 * The `mindmap` diagram definition.
 */
val mindmap: Diagram<MindmapModel> = object : Diagram<MindmapModel> {
    override val type: String = "mindmap"

    override val math: Boolean = true

    override fun parse(
        source: String,
        config: Map<String, Any?>,
        title: String?,
        lineOffset: Int,
        limits: ParseLimits,
    ): MindmapModel {
        val db = MindmapDb()
        db.title = title
        parseMindmap(source, db)
        return db
    }

    override fun render(model: MindmapModel, config: Map<String, Any?>, options: RenderOptions): Rendered =
        renderMindmap(model, config, options)
}
