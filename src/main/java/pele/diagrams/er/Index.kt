/*
 * Exposes the `erDiagram` plugin: parse makes a fresh ErDb, applies a non-empty title, then fills
 * the db from the source via parseEr, and render hands the model straight to renderEr.
 */
package pele.diagrams.er

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

// Public entry point of the `er` diagram.

/** Diagram plugin for `erDiagram`. */
public val er: Diagram<ErDb> =
  object : Diagram<ErDb> {
    override val type: String = "er"
    override val math: Boolean = true

    override fun parse(
      source: String,
      config: Map<String, Any?>,
      title: String?,
      lineOffset: Int,
      limits: ParseLimits,
    ): ErDb {
      val db = ErDb()
      // A null or empty title is skipped, so db.title keeps whatever value ErDb gave it.
      title?.takeIf { it.isNotEmpty() }?.let { db.title = it }
      parseEr(source, db)
      return db
    }

    override fun render(model: ErDb, config: Map<String, Any?>, options: RenderOptions): Rendered =
      renderEr(model, config, options)
  }
