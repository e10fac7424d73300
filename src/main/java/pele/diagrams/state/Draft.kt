package pele.diagrams.state

/**
 * A node's first descriptor, mid-mutation during definition aggregation. The state
 * description may be a string or a list (it accumulates description lines).
 */
internal class Draft(
  var shape: String?,
  var description: Any,
  var cssClasses: String,
  var cssStyles: List<String>,
  var type: String?,
  var dir: String?,
  var colorIndex: Int?,
)
