/*
 * A field as written: either a bit count alone, or a start with an optional end.
 */
package pele.diagrams.packet

class PacketBlockAst(
    var start: Double? = null,
    var end: Double? = null,
    var bits: Double? = null,
    var label: String,
)
