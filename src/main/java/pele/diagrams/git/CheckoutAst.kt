/*
 * Statement node tagged "Checkout" that holds only the branch name.
 */
package pele.diagrams.git

class CheckoutAst(val branch: String) : StatementAst() {
    override val `$type`: String = "Checkout"
}
