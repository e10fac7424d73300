/*
 * Registers the kanban diagram. parse fills a new KanbanDb with the title and the parsed outline.
 * That store is then the model passed to renderKanban.
 */
package pele.diagrams.kanban

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** The Kanban diagram module. */
val kanban: Diagram<KanbanModel> = object : Diagram<KanbanModel> {
    override val type: String = "kanban"

    override val math: Boolean = true

    override fun parse(
        source: String,
        config: Map<String, Any?>,
        title: String?,
        lineOffset: Int,
        limits: ParseLimits,
    ): KanbanModel {
        // A new store on each call keeps sections and misplaced-item state from carrying over
        // between diagrams.
        val db = KanbanDb()
        db.title = title
        parseKanban(source, db)
        return db
    }

    override fun render(model: KanbanModel, config: Map<String, Any?>, options: RenderOptions): Rendered =
        renderKanban(model, config, options)
}
