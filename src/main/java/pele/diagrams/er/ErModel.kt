/*
 * ErDb backs these views with mutable insertion-ordered collections, so later additions show
 * through.
 */
package pele.diagrams.er

import pele.svg.Accessible

// Read-only view of a parsed ER diagram.
interface ErModel : Accessible {
  val type: String
  val direction: String
  /**
   * Keyed by entity name; relationships store the generated entity ids instead.
   */
  val entities: Map<String, ErEntity>
  val relationships: List<ErRelationship>
  val classes: Map<String, ErClassDef>
  val subgraphs: List<ErSubgraph>
  val title: String?
  override val accTitle: String?
  override val accDescr: String?
}
