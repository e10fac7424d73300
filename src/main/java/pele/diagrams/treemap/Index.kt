/*
 * Registers the treemap diagram type: parse builds the model from parseTreemap's result plus the
 * title, ignoring config, line offset and limits, and render delegates to renderTreemap.
 */
package pele.diagrams.treemap

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

public val treemap: Diagram<TreemapModel> = object : Diagram<TreemapModel> {
    override val type = "treemap"
    override fun parse(source: String, config: Map<String, Any?>, title: String?, lineOffset: Int, limits: ParseLimits): TreemapModel = buildTreemap(parseTreemap(source), title)
    override fun render(model: TreemapModel, config: Map<String, Any?>, options: RenderOptions): Rendered = renderTreemap(model, config, options)
}
