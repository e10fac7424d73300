package pele.diagrams.gantt

/**
 * Extracts a lexeme's meaning from its matched [input], storing the result into [fields].
 * The companion of a [Step.Read]. Returns true to accept the match.
 */
internal fun interface Reader {
    /**
     * Returning false rejects the match even though the regex matched.
     */
    fun read(fields: Fields, input: String): Boolean
}
