package pele.diagrams.sequence

/**
 * Sequence diagram options from the config; null means the option is not set.
 */
class SeqDbOptions(
    val wrap: Boolean? = null,
    val sequenceWrap: Boolean? = null
)
