package pele.diagrams.eventmodeling

/** A directed edge from the `source` box to the `target` box. */
class EmRelation(
    val source: EmBox,
    val target: EmBox,
)
