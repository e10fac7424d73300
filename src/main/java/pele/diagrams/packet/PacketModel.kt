/*
 * Layout handed to rendering: rows of pieces, at most bitsPerRow bits per row, plus Accessible
 * titles.
 */
package pele.diagrams.packet

import pele.svg.Accessible

class PacketModel(
    val type: String,
    val title: String?,
    override val accTitle: String?,
    override val accDescr: String?,
    val bitsPerRow: Double,
    val rows: List<List<PacketBlock>>,
) : Accessible
