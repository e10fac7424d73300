package pele.diagrams.common

/** An optional icon and an optional class for a node. */
class Decoration(
    val icon: String? = null,
    val `class`: String? = null,
)
