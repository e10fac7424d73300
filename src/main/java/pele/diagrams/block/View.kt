package pele.diagrams.block

import pele.svg.ResolvedStyle
import pele.text.Label

/**
 * One laid-out block as a Cell. The offsets dx/dy and the box size bw/bh stay
 * mutable so later layout passes can update them.
 */
internal class View(
	val block: Block,
	val kind: Int,
	val index: Int,
	val shape: String,        // raw shape word
	val label: Label,
	val style: ResolvedStyle,
	val mask: Int,

	var dx: Double, var dy: Double,

	columns: Double,
	span: Double,
	space: Boolean,
	head: Double,
	nw: Double, nh: Double
) : Cell(
	columns = columns, span = span, space = space, head = head, nw = nw, nh = nh,
	heights = NO_HEIGHTS, colGaps = NO_GAPS, rowGaps = NO_GAPS
) {
	/**
	 * Box size starts at zero and is assigned by a later layout pass.
	 */
	var bw: Double = 0.0
	var bh: Double = 0.0
}
