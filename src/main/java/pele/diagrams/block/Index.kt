/*
 * Registers the block diagram. parse builds a BlockDb, sets its title and fills it through
 * parseBlock, ignoring config, line offset and limits. render hands the model to renderBlock.
 */
package pele.diagrams.block

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

val block: Diagram<BlockDb> = object : Diagram<BlockDb> {
  override val type = "block"
  override val math = true
  override fun parse(source: String, config: Map<String, Any?>, title: String?, lineOffset: Int, limits: ParseLimits): BlockDb {
    val db = BlockDb(); db.setTitle(title)
    parseBlock(source, db)
    return db
  }
  override fun render(model: BlockDb, config: Map<String, Any?>, options: RenderOptions): Rendered =
    renderBlock(model, config, options)
}
