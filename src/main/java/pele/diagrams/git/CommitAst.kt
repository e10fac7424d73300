/*
 * Statement node tagged "Commit" whose fields all default to null or an empty list and can be set
 * later.
 */
package pele.diagrams.git

class CommitAst(
    var id: String? = null,
    var message: String? = null,
    val tags: MutableList<String> = mutableListOf(),
    var type: String? = null
) : StatementAst() {
    override val `$type`: String = "Commit"
}
