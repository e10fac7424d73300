/*
 * Node for an entity or, when isGroup is set, a subgraph; parentId names its enclosing group, if
 * any.
 */
package pele.diagrams.er

class ErGraphNode(
  val id: String,
  val label: String,
  val alias: String,
  val attributes: List<ErAttribute>,
  val isGroup: Boolean,
  val parentId: String?,
  val cssStyles: List<String>,
  val cssCompiledStyles: List<String>,
  val cssClasses: String,
  val dir: String?,
  val labelType: String,
)
