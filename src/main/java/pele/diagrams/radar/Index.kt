/*
 * Registers the radar diagram type. Parsing runs parseRadar and then buildRadar with the given
 * title, ignoring the config, line offset and limits. Rendering passes the model and options to
 * renderRadar.
 */
package pele.diagrams.radar

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** Diagram instance for the radar type. */
val radar: Diagram<RadarModel> = object : Diagram<RadarModel> {
    override val type = "radar"
    override fun parse(source: String, config: Config, title: String?, lineOffset: Int, limits: ParseLimits): RadarModel =
        buildRadar(parseRadar(source), title)
    override fun render(model: RadarModel, config: Config, options: RenderOptions): Rendered =
        renderRadar(model, config, options)
}
