/*
 * Actor record linked to neighbours by name; box, nextActor and details are mutable, so they can
 * be set after construction.
 */
package pele.diagrams.sequence

class SeqActor(
    var box: SeqBox?,
    val name: String,
    val description: String,
    val wrap: Boolean,
    val prevActor: String?,
    var nextActor: String? = null,
    val links: MutableMap<String, Any?>,
    val properties: MutableMap<String, Any?>,
    var details: String? = null,
    val type: String
)
