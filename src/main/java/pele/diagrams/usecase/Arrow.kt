/*
 * Integer codes for arrow kinds, numbered 0 through 6.
 */
package pele.diagrams.usecase

/**
 * Each code is a compile-time constant, so every use is inlined.
 */
object Arrow {
    const val SOLID_ARROW = 0
    const val BACK_ARROW = 1
    const val LINE_SOLID = 2
    const val CIRCLE_ARROW = 3
    const val CROSS_ARROW = 4
    const val CIRCLE_ARROW_REVERSED = 5
    const val CROSS_ARROW_REVERSED = 6
}
