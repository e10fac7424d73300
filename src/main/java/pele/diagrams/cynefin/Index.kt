/*
 * Registers the cynefin diagram type: parse runs the source through parseCynefin, then
 * buildCynefin with the given title; render hands the model, config and options to renderCynefin
 * unchanged.
 */
package pele.diagrams.cynefin

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

val cynefin: Diagram<CynefinModel> = object : Diagram<CynefinModel> {
    override val type: String = "cynefin"

    override fun parse(source: String, config: Map<String, Any?>, title: String?, lineOffset: Int, limits: ParseLimits): CynefinModel {
        val ast = parseCynefin(source)
        return buildCynefin(ast, title)
    }

    override fun render(model: CynefinModel, config: Map<String, Any?>, options: RenderOptions): Rendered {
        return renderCynefin(model, config, options)
    }
}
