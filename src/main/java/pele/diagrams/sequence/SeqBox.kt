package pele.diagrams.sequence

/**
 * An actor box grouping the actors listed in [actorKeys].
 */
class SeqBox(
    val name: String?,
    val wrap: Boolean,
    val fill: String,
    val actorKeys: MutableList<String>
)
