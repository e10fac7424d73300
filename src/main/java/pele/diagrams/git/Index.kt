/*
 * Plugs git graphs into the diagram interface: parse feeds parseGit's syntax tree, with config and
 * title, to buildGit to get a GitModel, which render hands to renderGit.
 */
package pele.diagrams.git

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** The `gitGraph` diagram. */
public val gitGraph: Diagram<GitModel> = object : Diagram<GitModel> {
  override val type: String = "gitGraph"

  override fun parse(
    source: String,
    config: Map<String, Any?>,
    title: String?,
    lineOffset: Int,
    limits: ParseLimits,
  ): GitModel = buildGit(parseGit(source), config, title)

  override fun render(model: GitModel, config: Map<String, Any?>, options: RenderOptions): Rendered =
    renderGit(model, config, options)
}
