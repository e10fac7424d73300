/*
 * Describes a named component; its position, label, decorator and inertia stay mutable.
 */
package pele.diagrams.wardley

class ComponentAst(
    val name: String,
    var visibility: Double,
    var evolution: Double,
    var label: LabelAst? = null,
    var decorator: DecoratorAst? = null,
    var inertia: Boolean,
)
