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
) {
    /** The least room beside a node that is not a dummy: half of nodeSep plus half of edgeSep, the spacing
     *  position() keeps between a node and a dummy. */
    val minSep: Double get() = (nodeSep + edgeSep) / 2
}
