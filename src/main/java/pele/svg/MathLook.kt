package pele.svg

/**
 * Attribute text, with an optional halo value.
 */
internal class MathLook(
    val attrs: String,
    val halo: String? = null,
)
