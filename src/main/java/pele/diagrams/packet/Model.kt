/*
 * Lays out a parsed packet as rows of bit ranges. buildPacket walks the blocks in order and tracks
 * lastBit so that each block starts right after the previous one. It fills in a missing end or bit
 * count, and it cuts any block that crosses a row edge into one piece per row.
 */
package pele.diagrams.packet

import kotlin.math.floor
import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.JsRegExp
import pele.js.jsReplace
import pele.js.jsStr

private const val MAX_ROWS = 10000
private val RE_LEADING = JsRegExp("^\\s+", "g")
private val RE_INDENT = JsRegExp("\\n\\s+", "g")

/**
 * Takes the value only if it is a Double of at least min, capped at max, and otherwise returns
 * fallback; for example, 5000.0 gives 4096.0 for bitsPerRow.
 */
fun packetOption(config: Map<String, Any?>, key: String, fallback: Double, min: Double, max: Double): Double {
  val packet = config["packet"] as? Map<*, *>
  val value = packet?.get(key)
  return if (value is Double && value >= min) minOf(value, max) else fallback
}

private fun invalid(message: String): PeleError =
  PeleError(message, PeleErrorCode.SEMANTIC, PeleErrorInfo(type = "packet"))

fun buildPacket(ast: PacketAst, config: Map<String, Any?>, title: String?): PacketModel {
  val bitsPerRow = floor(packetOption(config, "bitsPerRow", 32.0, 1.0, 4096.0))
  val rows = mutableListOf<List<PacketBlock>>()
  // Starts at -1 so that a first block with no start begins at bit 0.
  var lastBit = -1.0
  var word = mutableListOf<PacketBlock>()
  var row = 1.0

  for (block in ast.blocks) {
    val start0 = block.start
    var end = block.end
    var bits = block.bits
    if (start0 != null && end != null && end < start0) {
      throw invalid("Packet block ${jsStr(start0)} - ${jsStr(end)} is invalid. End must be greater than start.")
    }
    val start = start0 ?: (lastBit + 1)
    if (start != lastBit + 1) {
      throw invalid("Packet block ${jsStr(start)} - ${jsStr(end ?: start)} is not contiguous. It should start from ${jsStr(lastBit + 1)}.")
    }
    if (bits == 0.0) {
      throw invalid("Packet block ${jsStr(start)} is invalid. Cannot have a zero bit field.")
    }
    // With bits 8 after lastBit 15, start is 16 and end is 23; a start alone gives a one-bit
    // field.
    end = end ?: (start + (bits ?: 1.0) - 1)
    bits = bits ?: (end - start + 1)
    lastBit = end

    var s = start
    var b: Double = bits
    // Splits blocks at row edges: with 32 bits per row, a block from 24 to 39 becomes 24-31, which
    // closes row 1, and then 32-39 in row 2.
    while (word.size <= bitsPerRow + 1 && rows.size < MAX_ROWS) {
      val rowEnd = row * bitsPerRow - 1
      if (end <= rowEnd) {
        word.add(PacketBlock(s, end, b, block.label))
        // Closes the row when a block fills it exactly, so the next block starts a fresh row.
        if (end == rowEnd) {
          rows.add(word)
          word = mutableListOf()
          row++
        }
        break
      }
      word.add(PacketBlock(s, rowEnd, rowEnd - s, block.label))
      rows.add(word)
      word = mutableListOf()
      row++
      s = rowEnd + 1
      b = end - s
    }
  }
  if (word.isNotEmpty()) rows.add(word)

  return PacketModel(
    type = "packet",
    title = if (!ast.title.isNullOrEmpty()) ast.title else title,
    accTitle = ast.accTitle?.takeIf { it.isNotEmpty() }?.jsReplace(RE_LEADING, ""),
    accDescr = ast.accDescr?.takeIf { it.isNotEmpty() }?.jsReplace(RE_INDENT, "\n"),
    bitsPerRow = bitsPerRow,
    rows = rows,
  )
}
