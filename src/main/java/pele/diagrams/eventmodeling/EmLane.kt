package pele.diagrams.eventmodeling

/** A declared timeline lane. */
class EmLane(
    val index: Int,
    val label: String,
    val group: String,
    val namespace: String? = null,
)
