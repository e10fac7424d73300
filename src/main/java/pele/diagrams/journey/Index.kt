/*
 * Provides the journey diagram plug-in: parse builds a fresh JourneyDb, fills it from the source
 * via parseJourney and returns it as the model that render later draws.
 */
package pele.diagrams.journey

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** Journey diagram plug-in. */
val journey: Diagram<JourneyModel> = object : Diagram<JourneyModel> {
    override val type = "journey"
    override fun parse(source: String, config: Map<String, Any?>, title: String?, lineOffset: Int, limits: ParseLimits): JourneyModel {
        val db = JourneyDb()
        // This is set before parsing, so a title statement in the source overwrites it.
        db.title = title
        parseJourney(source, db)
        return db
    }
    override fun render(model: JourneyModel, config: Map<String, Any?>, options: RenderOptions): Rendered =
        renderJourney(model, config, options)
}
