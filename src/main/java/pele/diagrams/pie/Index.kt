/*
 * Registers the pie diagram: parse runs parsePie and then buildPie to make a PieModel, and render
 * passes that model to renderPie.
 */
package pele.diagrams.pie

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

val pie: Diagram<PieModel> =
  object : Diagram<PieModel> {
    override val type: String = "pie"

    // config, lineOffset and limits go unused here; the given title applies only when the source
    // sets none.
    override fun parse(
      source: String,
      config: Map<String, Any?>,
      title: String?,
      lineOffset: Int,
      limits: ParseLimits,
    ): PieModel = buildPie(parsePie(source), title)

    override fun render(model: PieModel, config: Map<String, Any?>, options: RenderOptions): Rendered =
      renderPie(model, config, options)
  }
