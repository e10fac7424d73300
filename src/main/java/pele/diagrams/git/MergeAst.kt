/*
 * Parsed merge statement: branch name plus optional id, tags and commit type.
 */
package pele.diagrams.git

class MergeAst(
  val branch: String,
  var id: String? = null,
  val tags: MutableList<String> = mutableListOf(),
  var type: String? = null,
) : StatementAst() {
  override val `$type`: String get() = "Merge"
}
