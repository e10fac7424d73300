package pele.layout

/**
 * Options for the layered layout engine.
 */
data class LayeredOptions(
    val nodeSep: Double,
    val edgeSep: Double,
    val rankSep: Double,
    val portSep: Double,
    val tracks: Boolean? = null,
    val straight: Boolean? = null,
    val apart: Boolean? = null,
    val headRoom: Double? = null,
    val groups: LayeredGroups? = null,
    val orderOnly: Boolean? = null,
)
