/*
 * Statement node tagged "CherryPicking" whose id and parent can be set later; tags start as an
 * empty mutable list.
 */
package pele.diagrams.git

class CherryPickingAst(
    var id: String? = null,
    val tags: MutableList<String> = mutableListOf(),
    var parent: String? = null
) : StatementAst() {
    override val `$type`: String = "CherryPicking"
}
