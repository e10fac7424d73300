/*
 * Registers the "eventmodeling" diagram type. Parsing runs in two steps: parseEventModel turns the
 * source into an AST, and buildEventModel flattens it together with the given title. Rendering
 * passes the model, config and options straight to renderEventModel.
 */
package pele.diagrams.eventmodeling

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** Event Modeling diagram descriptor. */
val eventmodeling: Diagram<EventModelingModel> =
    object : Diagram<EventModelingModel> {
        override val type = "eventmodeling"

        override val keepComments = true

        override fun parse(
            source: String,
            config: Map<String, Any?>,
            title: String?,
            lineOffset: Int,
            limits: ParseLimits,
        ): EventModelingModel = buildEventModel(parseEventModel(source), title)

        override fun render(
            model: EventModelingModel,
            config: Map<String, Any?>,
            options: RenderOptions,
        ): Rendered = renderEventModel(model, config, options)
    }
