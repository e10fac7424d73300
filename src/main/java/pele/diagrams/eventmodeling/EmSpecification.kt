package pele.diagrams.eventmodeling

/** A Given/When/Then specification for a frame. */
class EmSpecification(
    val frame: String,
    val given: List<String>,
    val `when`: List<String>,
    val then: List<String>,
)
