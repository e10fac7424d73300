/*
 * Registers the quadrantChart diagram type. Parsing builds a fresh QuadrantDb and sets its title
 * before parseQuadrant fills it from the source. Rendering casts the model to QuadrantModel for
 * renderQuadrant.
 */
package pele.diagrams.quadrant

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

val quadrantChart: Diagram<QuadrantDb> = object : Diagram<QuadrantDb> {
    override val type: String get() = "quadrantChart"

    override fun parse(source: String, config: Map<String, Any?>, title: String?, lineOffset: Int,
                       limits: ParseLimits): QuadrantDb {
        val db = QuadrantDb()
        db.title = title
        parseQuadrant(source, db)
        return db
    }

    override fun render(model: QuadrantDb, config: Map<String, Any?>, options: RenderOptions): Rendered =
        renderQuadrant(model as QuadrantModel, config, options)
}
