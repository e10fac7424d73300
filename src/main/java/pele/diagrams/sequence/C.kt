/*
 * Each value is a distinct power of two, so flags can be combined into one bitmask.
 */
package pele.diagrams.sequence

/** Bit flags. */
internal object C {
    const val ActorStart = 1
    const val ActorRest = 2
    const val Id = 4
    const val IdWide = 8
    const val Line = 16
    const val Menu = 32
}
