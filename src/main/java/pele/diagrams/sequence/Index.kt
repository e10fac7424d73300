/*
 * Registers the sequence diagram type: parse fills a SeqDb from the source and config, and render
 * turns that model into output.
 */
package pele.diagrams.sequence

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

val sequence: Diagram<SeqDb> = object : Diagram<SeqDb> {
    override val type = "sequence"
    override val math = true

    override fun parse(
        source: String,
        config: Map<String, Any?>,
        title: String?,
        lineOffset: Int,
        limits: ParseLimits,
    ): SeqDb {
        @Suppress("UNCHECKED_CAST")
        val seq = config["sequence"] as? Map<String, Any?> ?: emptyMap()
        // Top-level wrap is passed only when it is a Boolean, otherwise null; sequence.wrap counts
        // only when it is exactly true.
        val db = SeqDb(SeqDbOptions(config["wrap"] as? Boolean, seq["wrap"] == true))
        // A null or empty title leaves the model's title untouched.
        if (!title.isNullOrEmpty()) db.setDiagramTitle(title)
        parseSequence(source, db)
        return db
    }

    override fun render(model: SeqDb, config: Map<String, Any?>, options: RenderOptions): Rendered =
        renderSequence(model, config, options)
}
