/*
 * Registers the packet diagram: parse builds an AST with parsePacket and lays it out with
 * buildPacket, using config and the fallback title, and render hands the model to renderPacket.
 */
package pele.diagrams.packet

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

val packet: Diagram<PacketModel> = object : Diagram<PacketModel> {
  override val type = "packet"
  override fun parse(source: String, config: Map<String, Any?>, title: String?, lineOffset: Int, limits: ParseLimits): PacketModel =
    buildPacket(parsePacket(source), config, title)
  override fun render(model: PacketModel, config: Map<String, Any?>, options: RenderOptions): Rendered =
    renderPacket(model, config, options)
}
