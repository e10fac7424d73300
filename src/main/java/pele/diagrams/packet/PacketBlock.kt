/*
 * One row's piece of a field, with inclusive start and end bits.
 */
package pele.diagrams.packet

data class PacketBlock(
    var start: Double,
    var end: Double,
    var bits: Double,
    val label: String,
)
