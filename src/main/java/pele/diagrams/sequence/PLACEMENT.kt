package pele.diagrams.sequence

/**
 * Note placement relative to an actor.
 */
object PLACEMENT {

    /**
     * Placement values are stored as ints in notes and messages.
     */
    const val LEFTOF = 0

    const val RIGHTOF = 1

    const val OVER = 2
}
