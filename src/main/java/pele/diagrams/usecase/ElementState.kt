/*
 * Mutable per-element record that implements Named, with an id, label, span, generated flag, kind
 * and classes.
 */
package pele.diagrams.usecase

/**
 * Only id, label, span, generated, kind and classes are required, while parent, shape, stereotype,
 * actorType, icon and business stay null until set.
 */
internal class ElementState(
    override val id: String,
    override val label: DraftLabel,
    override val span: IntArray,
    override val generated: Boolean,
    val kind: String,
    var parent: DraftBoundary? = null,
    var shape: String? = null,
    var stereotype: String? = null,
    var stereotypeSpan: IntArray? = null,
    val classes: MutableList<String>,
    var actorType: String? = null,
    var icon: String? = null,
    var business: Boolean? = null,
) : Named
