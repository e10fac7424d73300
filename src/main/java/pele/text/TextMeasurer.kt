package pele.text

/** Text advance widths, for line wrapping.
 *  @param text the string.  @param size font size.  @param style a [Style] bitmask.  @return advance width. */
fun interface TextMeasurer { fun width(text: String, size: Double, style: Int): Double }
