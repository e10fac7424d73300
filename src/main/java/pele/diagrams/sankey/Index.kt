/*
 * Exposes sankey diagrams through the Diagram contract: parse fills a new SankeyDb from the
 * prepared source text, and render passes that model to renderSankey.
 */
package pele.diagrams.sankey

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** Sankey diagram behind the [Diagram] contract. */
val sankey: Diagram<SankeyDb> = object : Diagram<SankeyDb> {
    override val type = "sankey"

    override fun parse(
        source: String,
        config: ConfigMap,
        title: String?,
        lineOffset: Int,
        limits: ParseLimits,
    ): SankeyDb {
        val db = SankeyDb()
        // A null or empty title leaves the title that SankeyDb starts with unchanged.
        if (!title.isNullOrEmpty()) db.title = title
        parseSankey(prepareTextForParsing(source), db, source)
        return db
    }

    override fun render(model: SankeyDb, config: ConfigMap, options: RenderOptions): Rendered =
        renderSankey(model as SankeyModel, config, options)
}
