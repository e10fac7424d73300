/*
 * A Named boundary record that adds a growable class list, an optional type and a mutable list of
 * members.
 */
package pele.diagrams.usecase

internal class BoundaryState(
    override val id: String,
    override val label: DraftLabel,
    override val span: IntArray,
    override val generated: Boolean,
    val classes: MutableList<String>,
    var type: String? = null,
    val members: MutableList<String>,
) : Named
