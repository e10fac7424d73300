package pele.diagrams.requirement

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/**
 * The requirement diagram: the parser builds the model ([RequirementDb] / [RequirementModel]),
 * which is rendered as the requirement SVG ([renderRequirement]).
 */
val requirement = object : Diagram<RequirementDb> {
    override val type = "requirement"
    // Marks this diagram as supporting math rendering.
    override val math = true

    override fun parse(source: String, config: Map<String, Any?>, title: String?,
            lineOffset: Int, limits: ParseLimits): RequirementDb =
        RequirementDb().apply {
            // A null or empty title passed in leaves any title the source sets.
            if (!title.isNullOrEmpty()) this.title = title
            // Parsing runs after the title is set, so a title in the source overrides the passed
            // one.
            parseRequirement(source, this)
        }

    override fun render(model: RequirementDb, config: Map<String, Any?>, options: RenderOptions): Rendered =
        renderRequirement(model, config, options)
}
