package pele.diagrams.journey

/** One scored task inside a named section. */
class JourneyTask(
    val task: String,
    val score: Double,
    /** Actor names in comma-separated list order. */
    val people: List<String>,
    /** Enclosing section heading. */
    val section: String,
)
