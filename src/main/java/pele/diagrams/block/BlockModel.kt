package pele.diagrams.block

import pele.svg.Accessible

/** In-memory model of a block diagram, consumed by the renderer. */
interface BlockModel : Accessible {
  /** The top composite: its columns and the top-level blocks. */
  val root: Block

  /** Edges in source order, each with a unique id. */
  val edges: List<Block>

  /** `classDef` declarations by name; `default` applies to blocks with no class. */
  val classes: Map<String, BlockClassDef>

  /** Null when the source gave no title. */
  val title: String?
}
