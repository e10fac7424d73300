package pele.diagrams.block

/** A block, composite, or edge in the parsed hierarchy. */
class Block(
  var id: String? = null,
  var type: String? = null,
  var label: String? = null,
  var children: List<Block>? = null,
  var columns: Double? = null,
  var widthInColumns: Double? = null,
  var width: Double? = null,
  var directions: List<String>? = null,
  var classes: List<String>? = null,
  var styles: List<String>? = null,
  var colorIndex: Double? = null,
  var start: String? = null,
  var end: String? = null,
  var arrowTypeStart: String? = null,
  var arrowTypeEnd: String? = null,
  var thickness: String? = null,
  var pattern: String? = null,
  var css: String? = null,
  var styleClass: String? = null,
  var stylesStr: String? = null,
) {
  /** Shallow copy of all fields. */
  fun copy(): Block = Block(
    id, type, label, children, columns, widthInColumns, width, directions, classes, styles,
    colorIndex, start, end, arrowTypeStart, arrowTypeEnd, thickness, pattern, css, styleClass, stylesStr,
  )
}
