/*
 * Wires the `info` diagram: parsing turns the source into an AST and then a model, and rendering
 * draws that model.
 */
package pele.diagrams.info

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** The `info` diagram: Pele's own version stamp. */
public val info: Diagram<InfoModel> = object : Diagram<InfoModel> {
    override val type: String = "info"
    // A non-empty title from the AST overrides the frontmatter title passed in here.
    override fun parse(source: String, config: Map<String, Any?>, title: String?, lineOffset: Int, limits: ParseLimits): InfoModel = buildInfo(parseInfo(source), title)
    override fun render(model: InfoModel, config: Map<String, Any?>, options: RenderOptions): Rendered = renderInfo(model, config, options)
}
