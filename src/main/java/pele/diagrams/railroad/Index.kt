/*
 * Registers the railroad diagram type: parsing calls parseRailroad with only the source and title,
 * and rendering casts the model to RailroadModel before calling renderRailroad.
 */
package pele.diagrams.railroad

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

val railroad: Diagram<RailroadDb> = object : Diagram<RailroadDb> {
    override val type: String = "railroad"

    override fun parse(source: String, config: JsonMap, title: String?, lineOffset: Int, limits: ParseLimits): RailroadDb =
        parseRailroad(source, title)

    override fun render(model: RailroadDb, config: JsonMap, options: RenderOptions): Rendered =
        renderRailroad(model as RailroadModel, config, options)
}
