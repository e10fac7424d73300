/*
 * Renders a packet diagram as an SVG document, with each field drawn as a rectangle on a grid of
 * bit cells, optional bit numbers above each field, and the title below the rows. renderPacket
 * passes draw to turnToFit, which supplies the down flag. When down is true, draw re-splits the
 * model's blocks into narrower rows, lays out wrapped labels in advance, and lets each row grow to
 * fit its labels. Otherwise rows keep the model's width and a fixed height, and each label goes
 * through a cached fitText call. Field and bit-number markup build up in separate strings and end
 * up in separate groups.
 */
package pele.diagrams.packet

import java.util.IdentityHashMap
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.Fitted
import pele.diagrams.common.fitText
import pele.diagrams.common.literalLabel
import pele.diagrams.common.titleRoom
import pele.diagrams.common.turnToFit
import pele.js.jsRound
import pele.js.jsStr
import pele.js.jsTrim
import pele.svg.esc
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.svgDocument
import pele.text.Label
import pele.text.TextMeasurer
import pele.text.decodeEntities
import pele.text.defaultMeasurer
import pele.text.layoutLabel

/**
 * draw receives the Boolean that turnToFit passes to this lambda.
 */
public fun renderPacket(model: PacketModel, config: Map<String, Any?>, options: RenderOptions): Rendered =
    turnToFit(options) { down -> draw(model, config, options, down) }

/** Floor of log2(n) taken from the binary exponent; infinities pass through. */
private fun floorLog2(n: Double): Double =
    if (n.isInfinite()) n else Math.getExponent(n).toDouble()

private fun draw(model: PacketModel, cfg: Map<String, Any?>, options: RenderOptions, down: Boolean): Rendered {
    // With the default size of 16, fields use 14 and bit numbers use 10, both rounded.
    val fontSize = options.fontSize ?: 16.0
    val fieldSize = jsRound(fontSize * 0.875)
    val bitSize = jsRound(fontSize * 0.625)
    val measurer: TextMeasurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0
    val packetConfig = cfg["packet"] as? Map<*, *>
    val rowHeight0 = packetOption(cfg, "rowHeight", 32.0, 1.0, 400.0)
    var bitWidth = packetOption(cfg, "bitWidth", 32.0, 1.0, 400.0)
    val paddingX = packetOption(cfg, "paddingX", 5.0, 0.0, 400.0)
    val paddingY = packetOption(cfg, "paddingY", 5.0, 0.0, 400.0)
    // Bit numbers are shown unless showBits is exactly false, and descending order applies only
    // for that exact string.
    val showBits = packetConfig?.get("showBits") != false
    val descending = packetConfig?.get("bitOrder") == "descending"

    var bitsPerRow = model.bitsPerRow
    var rows: List<List<PacketBlock>> = model.rows
    if (down) {
        // Narrow the rows to fit the maximum width, then merge and re-split blocks across the new rows.
        val perFit = floor(((options.maxWidth ?: 320.0) - 2 * pad) / minOf(bitWidth, 18.0)).coerceAtLeast(1.0)
        // For example, with maxWidth 320, pad 8 and bitWidth 32, perFit is floor(304 / 18) = 16,
        // whose power-of-two floor is 16, so a 32-bit model row becomes 16 bits wide. The target
        // is at least 8 and never exceeds the model's width.
        bitsPerRow = minOf(bitsPerRow, maxOf(8.0, 2.0.pow(floorLog2(perFit))))
        // Keep the model's row width when narrowing would produce more than 10000 rows.
        val lastBlock = model.rows.lastOrNull()?.lastOrNull()
        val endBit = (lastBlock?.end ?: 0.0) + 1
        val effectiveRows = ceil(endBit / bitsPerRow)
        if (effectiveRows > 10000) bitsPerRow = model.bitsPerRow
        // Continuing the example, 304 / 16 = 19, so bitWidth drops from 32 to 19. It does not go
        // below 18 unless it started lower.
        bitWidth = minOf(bitWidth, maxOf(18.0, ((options.maxWidth ?: 320.0) - 2 * pad) / bitsPerRow))
        val merged = mutableListOf<PacketBlock>()
        // Matches blocks whose bits equal end minus start, which is the form the merge below
        // writes back.
        val isSingleRow: (PacketBlock) -> Boolean = { it.bits == it.end - it.start }
        for (block in model.rows.flatten()) {
            val prev = merged.lastOrNull()
            // Rejoins a field that the model cut at one of its own row boundaries. Both pieces
            // must have the same label and be contiguous, and the later piece must start exactly
            // on a multiple of the model's bitsPerRow.
            if (
                prev != null &&
                isSingleRow(prev) &&
                isSingleRow(block) &&
                block.label == prev.label &&
                block.start == prev.end + 1 &&
                block.start % model.bitsPerRow == 0.0
            ) {
                // prev is always a copy made in the else branch, so extending it leaves the
                // model's blocks unchanged.
                prev.end = block.end
                prev.bits = prev.end - prev.start
            } else {
                merged += block.copy()
            }
        }
        val split = mutableListOf<MutableList<PacketBlock>>()
        for (block in merged) {
            var position = block.start
            while (position <= block.end) {
                // Cuts each merged block at row boundaries. With 16 bits per row, a block 10..40
                // becomes 10..15 in row 0, 16..31 in row 1 and 32..40 in row 2.
                val rowEnd = minOf(block.end, ((floor(position / bitsPerRow) + 1) * bitsPerRow) - 1)
                val rowIndex = floor(position / bitsPerRow).toInt()
                // Adds empty rows up to rowIndex, so a gap in the bit range gives an empty row
                // instead of an index error.
                while (split.size <= rowIndex) split.add(mutableListOf())
                split[rowIndex] += block.copy(start = position, end = rowEnd)
                position = rowEnd + 1
            }
        }
        rows = split
    }

    // Lay out each field label once, keyed by block identity.
    val labels = IdentityHashMap<PacketBlock, Label>()
    if (down) {
        for (block in rows.flatten()) {
            // Takes the span width minus the gap between fields and 6 more, with a floor of 1. For
            // example, 8 bits × 19 − 5 − 6 = 141.
            val fieldWidth = maxOf(1.0, (block.end - block.start + 1) * bitWidth - minOf(paddingX, bitWidth - 1) - 6)
            val text = jsTrim(decodeEntities(block.label))
            labels[block] = literalLabel(text, measurer, fieldSize, fieldWidth)
        }
    }
    val numberRow = if (showBits) bitSize + 4 else 0.0
    // Narrowed rows grow to the tallest label plus 10, while a row with no blocks keeps
    // rowHeight0.
    val rowHeights = rows.map { row ->
        if (down) maxOf(rowHeight0, row.maxOfOrNull { labels.getValue(it).height + 10.0 } ?: rowHeight0) else rowHeight0
    }
    val rowTop = mutableListOf<Double>()
    var y = 0.0
    // Each row reserves a band for bit numbers above its fields plus a trailing paddingY gap. The
    // last gap is removed afterwards.
    for (height in rowHeights) {
        rowTop += y
        y += numberRow + height + paddingY
    }
    if (rows.isNotEmpty()) y -= paddingY
    val fieldGap = minOf(paddingX, bitWidth - 1)
    val blockWidth = if (rows.isNotEmpty()) bitsPerRow * bitWidth - fieldGap else 0.0

    val title = layoutLabel(model.title, false, measurer, fontSize, if (down) titleRoom(options) else 4000.0, 1)
    // The 12-unit gap between title and rows is added only when the rows take up height.
    val titleHeight = if (title.height > 0) title.height + (if (y > 0) 12.0 else 0.0) else 0.0

    val fitCache = mutableMapOf<String, MutableMap<Double, Fitted?>>()
    // Caches by text and then by width. containsKey is used so that a null fit is remembered too
    // and not recomputed.
    fun fit(text: String, fieldWidth: Double): Fitted? {
        val byWidth = fitCache.getOrPut(text) { mutableMapOf() }
        // Adding 0.0 folds -0.0 into 0.0 so both share one cache entry.
        val key = fieldWidth + 0.0
        if (!byWidth.containsKey(key)) {
            byWidth[key] = fitText(jsTrim(decodeEntities(text)), fieldWidth, fieldSize, jsRound(fontSize * 0.5), measurer)
        }
        return byWidth[key]
    }

    var fieldsMarkup = ""
    var bitsMarkup = ""
    // Moves the grid right so it is centered under a title that is wider than it.
    val left = pad + maxOf(0.0, (title.width - blockWidth) / 2)
    for ((ri, row) in rows.withIndex()) {
        // rowY is the top of the field rectangles, just below the row's bit-number band.
        val rowY = pad + rowTop[ri] + numberRow
        val thisRowHeight = rowHeights[ri]
        for (block in row) {
            val bits = block.end - block.start + 1
            val offset = block.start % bitsPerRow
            // Descending order mirrors the slot within the row. With 32 bits per row, block 0..7
            // (offset 0, 8 bits) starts at slot 24, so bit 0 lands at the right edge.
            val x = left + (if (descending) bitsPerRow - offset - bits else offset) * bitWidth
            val width = bits * bitWidth - fieldGap
            // Only the unnarrowed pass fits labels here, because narrowed rows reuse the labels
            // laid out earlier.
            val fitted = if (down) null else fit(block.label, width - 6)
            fieldsMarkup += buildString {
                append("<g class=\"pele-node\" data-id=\"").append(jsStr(block.start)).append("-").append(jsStr(block.end)).append("\">")
                append("<rect x=\"").append(num(x)).append("\" y=\"").append(num(rowY)).append("\" width=\"").append(num(width)).append("\" height=\"").append(num(thisRowHeight))
                append("\" fill=\"var(--_s)\" stroke=\"var(--_b)\" style=\"rx:var(--_r)\"/>")
                if (down) {
                    append(labelSvg(labels.getValue(block), x + width / 2, rowY + thisRowHeight / 2, ""))
                } else if (fitted != null && fitted.size <= thisRowHeight) {
                    // The baseline is lowered by 0.35 of the fitted size so the text sits near the
                    // row's middle. A label whose fitted size exceeds the row height is not drawn.
                    append("<text x=\"").append(num(x + width / 2)).append("\" y=\"").append(num(rowY + thisRowHeight / 2 + fitted.size * 0.35)).append("\"")
                    // The enclosing group already sets fieldSize, so the attribute is written only
                    // for a different size.
                    if (fitted.size != fieldSize) append(" font-size=\"").append(num(fitted.size)).append("\"")
                    append(">").append(esc(fitted.text)).append("</text>")
                }
                append("</g>")
            }
            if (showBits) {
                // In descending order the left number is the block's end bit and the right number
                // is its start bit.
                val leadingBit = if (descending) block.end else block.start
                val trailingBit = if (descending) block.start else block.end
                // A one-bit field gets a single centered number, and wider fields get one number
                // at each edge, 4 units above the rectangle.
                bitsMarkup += if (bits == 1.0) {
                    "<text x=\"" + num(x + width / 2) + "\" y=\"" + num(rowY - 4) + "\" text-anchor=\"middle\">" + jsStr(leadingBit) + "</text>"
                } else {
                    "<text x=\"" + num(x) + "\" y=\"" + num(rowY - 4) + "\">" + jsStr(leadingBit) + "</text>" +
                        "<text x=\"" + num(x + width) + "\" y=\"" + num(rowY - 4) + "\" text-anchor=\"end\">" + jsStr(trailingBit) + "</text>"
                }
            }
        }
    }
    val contentWidth = ceil(maxOf(blockWidth, title.width) + 2 * pad)
    val contentHeight = ceil(y + titleHeight + 2 * pad)
    // Empty groups are left out, and the title is centered horizontally in the bottom band below
    // the rows.
    var content = "" +
        (if (fieldsMarkup.isNotEmpty()) "<g class=\"pele-packet-fields\" font-size=\"${jsStr(fieldSize)}\" text-anchor=\"middle\">$fieldsMarkup</g>" else "") +
        (if (bitsMarkup.isNotEmpty()) "<g class=\"pele-packet-bits\" font-size=\"${jsStr(bitSize)}\" fill=\"var(--_m)\">$bitsMarkup</g>" else "") +
        labelSvg(title, contentWidth / 2, contentHeight - pad - title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"")
    return Rendered(svgDocument("packet", contentWidth, contentHeight, fontSize, options, model, content), contentWidth, contentHeight, ArrayList())
}
