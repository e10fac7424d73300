package pele.diagrams.sequence

/** Width and height of an actor's box or figure. */
class ActorSize(
    val w: Double,
    val h: Double,
)
