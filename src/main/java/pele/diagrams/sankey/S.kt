package pele.diagrams.sankey

// Tokenizer start conditions.
internal object S {
    const val INITIAL = 0
    const val csv = 1
    const val escaped_text = 2
}
