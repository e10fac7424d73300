/*
 * Registers the state diagram. Parsing fills a fresh StateDb, setting a non-empty title before the
 * source is parsed, and rendering passes that model to renderState.
 */
package pele.diagrams.state

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** The `state` diagram, keyed `"state"`. */
public val state: Diagram<StateDb> = object : Diagram<StateDb> {
  override val type: String = "state"

  override fun parse(
    source: String,
    config: Map<String, Any?>,
    title: String?,
    lineOffset: Int,
    limits: ParseLimits,
  ): StateDb {
    val db = StateDb()
    // A null or empty title leaves the db's default.
    if (!title.isNullOrEmpty()) db.title = title
    parseState(source, db)
    return db
  }

  override val math: Boolean = true

  override fun render(model: StateDb, config: Map<String, Any?>, options: RenderOptions): Rendered =
    renderState(model, config, options)
}
