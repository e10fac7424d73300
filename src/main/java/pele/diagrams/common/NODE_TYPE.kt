package pele.diagrams.common

/**
 * Node shape codes; [DEFAULT] and [NO_BORDER] share the value 0.
 */
object NODE_TYPE {
    /**
     * These two codes are equal, so they cannot be told apart by value.
     */
    const val DEFAULT = 0
    const val NO_BORDER = 0
    const val ROUNDED_RECT = 1
    const val RECT = 2
    const val CIRCLE = 3
    const val CLOUD = 4
    const val BANG = 5
    const val HEXAGON = 6
}
