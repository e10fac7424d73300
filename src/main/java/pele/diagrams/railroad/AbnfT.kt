package pele.diagrams.railroad

/** Token kinds for ABNF, as indices into [ABNF_TOKENS]. */
internal object AbnfT {
    /**
     * These values must match the positions in ABNF_TOKENS, and each closing bracket must directly
     * follow its opening one.
     */
    const val keyword = 0
    const val equals = 1
    const val semicolon = 2
    const val slash = 3
    const val group = 4
    const val groupEnd = 5
    const val option = 6
    const val optionEnd = 7
    const val title = 8
    const val accTitle = 9
    const val accDescr = 10

    // Rule names, values and repetitions.
    const val name = 11
    const val string = 12
    const val number = 13
    const val repeat = 14
    const val exact = 15
}
