/*
 * Exposes the wardley diagram as a singleton Diagram whose parse and render hand off to this
 * package's parse, build and render functions.
 */
package pele.diagrams.wardley

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

val wardley: Diagram<WardleyModel> = object : Diagram<WardleyModel> {
    override val type: String = "wardley"
    override val section: String = "wardley-beta"
    // Turns the source into a syntax tree first, then builds the model from it with the given
    // title.
    override fun parse(
        source: String,
        config: Map<String, Any?>,
        title: String?,
        lineOffset: Int,
        limits: ParseLimits,
    ): WardleyModel = buildWardley(parseWardley(source), title)

    override fun render(
        model: WardleyModel,
        config: Map<String, Any?>,
        options: RenderOptions,
    ): Rendered = renderWardley(model, config, options)
}
