package pele.layout

/** Line style constants: curved, stepped or linear. */
object Style {
    /**
     * Styles are plain Int codes, so any Int can be passed where one is expected.
     */
    const val Curved: Int = 0
    const val Stepped: Int = 1
    const val Linear: Int = 2
}
