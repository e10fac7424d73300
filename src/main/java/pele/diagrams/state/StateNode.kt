package pele.diagrams.state

/** One node of the state tree. */
class StateNode(
  var id: String,
  var shape: String?,
  var label: String?,
  var description: List<String>,
  var cssClasses: String,
  var cssCompiledStyles: List<String>,
  var cssStyles: List<String>,
  var type: String?,
  var isGroup: Boolean,
  var parentId: String? = null,
  var dir: String?,
  var position: String? = null,
  var noteFor: String? = null,
  var colorIndex: Int? = null,
  val hasPosition: Boolean = false,
)
