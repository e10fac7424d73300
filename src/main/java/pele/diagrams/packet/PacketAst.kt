/*
 * Mutable parse result holding the optional title texts and the fields in source order.
 */
package pele.diagrams.packet

class PacketAst(
    var title: String? = null,
    var accTitle: String? = null,
    var accDescr: String? = null,
    val blocks: MutableList<PacketBlockAst> = mutableListOf(),
)
