/*
 * Statement node tagged "Branch", holding a name and an optional, mutable order value.
 */
package pele.diagrams.git

class BranchAst(val name: String, var order: Double? = null) : StatementAst() {
    override val `$type`: String = "Branch"
}
