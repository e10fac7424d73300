/*
 * Immutable commit record in which type is an Int, unlike the String type in CommitAst.
 */
package pele.diagrams.git

class CommitDB(
    val msg: String,
    val id: String?,
    val type: Int,
    val tags: List<String>? = null
) {
}
