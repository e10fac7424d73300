/*
 * Wires the `ishikawa` diagram: parsing fills a new IshikawaDb from the source, and rendering
 * draws that db, which also serves as the model.
 */
package pele.diagrams.ishikawa

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** The `ishikawa` diagram. */
public val ishikawa: Diagram<IshikawaDb> = object : Diagram<IshikawaDb> {
    override val type: String = "ishikawa"
    override fun parse(source: String, config: Map<String, Any?>, title: String?, lineOffset: Int, limits: ParseLimits): IshikawaDb {
        // A new db for each parse keeps nodes from earlier sources out.
        val db = IshikawaDb().also { it.title = title }
        parseIshikawa(source, db)
        return db
    }
    override fun render(model: IshikawaDb, config: Map<String, Any?>, options: RenderOptions): Rendered =
        renderIshikawa(model, config, options)
}
