package pele.diagrams.classdiagram

@Suppress("ClassName") // SCREAMING_SNAKE_CASE name kept verbatim
object LINE_TYPE {
    const val LINE = 0
    /**
     * Only this value draws a dashed edge; any other value draws a solid one.
     */
    const val DOTTED_LINE = 1
}
