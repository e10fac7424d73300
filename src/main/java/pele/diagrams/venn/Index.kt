/*
 * Registers the venn diagram type: parsing builds a fresh VennDb and fills it from source, and
 * rendering passes that model to renderVenn.
 */
package pele.diagrams.venn

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** Diagram descriptor for `venn`. */
val venn: Diagram<VennDb> = object : Diagram<VennDb> {
    override val type = "venn"
    override fun parse(source: String, config: Map<String, Any?>, title: String?, lineOffset: Int, limits: ParseLimits): VennDb {
        val db = VennDb()
        // Applied before parseVenn runs; a null or empty title leaves the VennDb default
        // untouched.
        if (!title.isNullOrEmpty()) db.title = title
        parseVenn(source, db)
        return db
    }
    override fun render(model: VennDb, config: Map<String, Any?>, options: RenderOptions): Rendered =
        renderVenn(model as VennModel, config, options)
}
