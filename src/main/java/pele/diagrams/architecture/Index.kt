/*
 * Registers the "architecture" diagram type. Parsing builds a fresh ArchitectureDb, applies any
 * non-empty title, then fills it from the AST produced by parseArchitecture through populate.
 * Rendering passes the model to renderArchitecture.
 */
package pele.diagrams.architecture

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** The architecture diagram plugin. */
val architecture: Diagram<ArchitectureDb> =
    object : Diagram<ArchitectureDb> {
        override val type = "architecture"

        override fun parse(
            source: String,
            config: Map<String, Any?>,
            title: String?,
            lineOffset: Int,
            limits: ParseLimits,
        ): ArchitectureDb {
            val db = ArchitectureDb()
            if (!title.isNullOrEmpty()) db.title = title
            populate(parseArchitecture(source), db)
            return db
        }

        // The renderer takes an ArchitectureModel, so the model is cast, and a model that is not
        // one throws ClassCastException.
        override fun render(model: ArchitectureDb, config: Map<String, Any?>, options: RenderOptions): Rendered =
            renderArchitecture(model as ArchitectureModel, config, options)
    }
