/*
 * Registers the "usecase" diagram type: parsing hands only the source and title to parseUsecase,
 * and rendering delegates to renderUsecase.
 */
package pele.diagrams.usecase

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

val usecase = object : Diagram<UsecaseModel> {
    override val type = "usecase"
    override val math = true
    override fun parse(source: String, config: Map<String, Any?>, title: String?, lineOffset: Int, limits: ParseLimits): UsecaseModel =
        parseUsecase(source, title)
    override fun render(model: UsecaseModel, config: Map<String, Any?>, options: RenderOptions): Rendered =
        renderUsecase(model, config, options)
}
