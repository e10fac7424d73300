package pele.diagrams.info

/** The info token kinds: the indices of their types in `INFO_TOKENS`. */
internal object T {
    /**
     * These values must match the positions in INFO_TOKENS. Reordering that list breaks them.
     */
    const val showInfo = 0
    const val info = 1
    const val accDescr = 2
    const val accTitle = 3
    const val title = 4
    const val newline = 5
}
