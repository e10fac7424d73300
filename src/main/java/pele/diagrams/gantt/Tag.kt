package pele.diagrams.gantt

/**
 * Results of a Gantt lexeme rule that are not tokens. The values are negative so they can never
 * collide with a token index (which is ≥ 0).
 */
internal object Tag {
    /**
     * Kept negative so a rule result is a token exactly when it is at least zero.
     */
    const val INVALID = -6

    const val UNKNOWN = -5

    const val NUMBER = -4

    const val SYMBOL = -3

    const val WHITESPACE = -2

    const val END = -1
}
