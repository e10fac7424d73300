package pele.diagrams.eventmodeling

/**
 * Holds a group's label and prefix with the index of its first member.
 */
internal class GroupInfo(
    val first: Int,
    val label: String,
    val prefix: String,
)
