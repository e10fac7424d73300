/*
 * Read-only view of a parsed venn diagram, implemented by VennDb.
 */
package pele.diagrams.venn

interface VennModel {
  val type: String
  val title: String?
  val subsets: List<VennSubset>
  val textNodes: List<VennText>
  val styles: List<VennStyle>
}
