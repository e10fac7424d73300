/*
 * Registers the c4 diagram. parse builds a fresh C4Db, sets a non-empty title on it, then lets
 * parseC4 fill it from the source. render hands the model to renderC4.
 */
package pele.diagrams.c4

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

val c4: Diagram<C4Db> = object : Diagram<C4Db> {
    override val type = "c4"
    override fun parse(
        source: String,
        config: Map<String, Any?>,
        title: String?,
        lineOffset: Int,
        limits: ParseLimits,
    ): C4Db {
            val db = C4Db()
            // A null or empty title leaves the db's title untouched.
            if (!title.isNullOrEmpty()) db.setTitle(title)
            parseC4(source, db)
            return db
        }
    override fun render(
        model: C4Db,
        config: Map<String, Any?>,
        options: RenderOptions,
    ): Rendered = renderC4(model, config, options)
}
